/*
 * Shows monitor readings as four swipeable lists (voltage, frequency, temperature, green), and
 * keeps the ViewPager pages in step with a scrolling TabHost. loadEntries fetches data through
 * ConnectionManager, takes the entry list from the returned MonitorHandler and posts message 0 to
 * the handler. The handler runs on the thread that built the activity. It either writes an error
 * text into every list's empty view and shows it as a toast, or splits the entries by group into
 * fresh adapters. onCreate must build the views before any message arrives, and the activity stays
 * registered on the application object from onCreate until onDestroy.
 */
package com.telvevel.commandcenter.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.commandcenter.CommandCenter;
import com.telvevel.commandcenter.ConnectionManager;
import com.telvevel.commandcenter.R;

import java.util.ArrayList;
import java.util.List;

public class MonitorActivity extends Activity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private static final String CLASSTAG = MonitorActivity.class.getSimpleName();
	
	// Attributes
	private TabHost tabHost;
	private TabWidget tabWidget;
	/**
	 * Application context; the handler also uses it to read string resources.
	 */
	private Context context = null;
	private CommandCenter app = null;

	/**
	 * Latest parsed entries; onCreate sets it to an empty list and loadEntries replaces it
	 * wholesale.
	 */
	private List<MonitorEntry> entries = null;
	/**
	 * Each adapter stays null until the first successful message, so every list starts out showing
	 * its empty view.
	 */
	private MonitorEntryAdapter adapterVoltage;
	private MonitorEntryAdapter adapterFrequency;
	private MonitorEntryAdapter adapterTemperature;
	private MonitorEntryAdapter adapterGreen;
	
	private LinearLayout viewVoltage = null;
	private LinearLayout viewFrequency = null;
	private LinearLayout viewTemperature = null;
	private LinearLayout viewGreen = null;
	
	private ListView listViewVoltage = null;
	private ListView listViewFrequency = null;
	private ListView listViewTemperature = null;
	private ListView listViewGreen = null;
	
	/**
	 * A ListView shows its empty view while its adapter is null or empty, so error texts set here
	 * are visible only in tabs without rows.
	 */
	private TextView emptyVoltage;
	private TextView emptyFrequency;
	private TextView emptyTemperature;
	private TextView emptyGreen;
	
	private ImageButton BtnRefresh = null;
	
	/**
	 * Number of tabs and pager pages; the pager and the tab sizing loop both assume the four tabs
	 * added in onCreate.
	 */
	private static final int VIEWPAGER_PAGES_COUNT = 4;
	private MonitorPagerAdapter monitorPagerAdapter;
	private ViewPager monitorPager;
	
	/**
	 * The Handler is created without a Looper argument, so it binds to the thread that constructs
	 * the activity and handleMessage runs there. ConnectionManager and loadEntries report to the
	 * UI through it.
	 */
	private final Handler handler = new Handler() {
	    @Override  
	    public void handleMessage(Message msg) {
	    	
	    	app.DismissMessages();
	    	// Refresh stays disabled after every error case and after an empty result; only the
	    	// last step of the successful branch turns it back on.
	    	BtnRefresh.setEnabled(false);
	    	
	    	String PackageContent = msg.getData().getString("PackageContent");
	    	if(PackageContent != null)
    			PackageContent = PackageContent.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><info><message>","").replace("</message></info>","");
						
	    	// loadEntries posts what=0 after a load; that message reaches the default branch only
	    	// if 0 matches none of the ConnectionManager cases.
	    	switch (msg.what) {
			case ConnectionManager.NoNetwork:
				updateEmptyFields(context.getResources().getString(R.string.no_network));
				break;
			case ConnectionManager.UnKnowError:
				// The suffixes (0), (1), (2) and the HTTP status numbers tell the cases apart in
				// the shown text; ResponseCode_UnKnow and ResponseCode_Error share the bare text.
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer) + " (0)");
				break;
			case ConnectionManager.Url_Null:
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer) + " (1)");
				break;
			case ConnectionManager.Connect_Timeout:
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer) + " (2)");
				break;
			case ConnectionManager.ResponseCode_UnKnow:
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer));
				break;
			case ConnectionManager.ResponseCode_Error:
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer));
				break;
			case ConnectionManager.ResponseCode_Forbidden:
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer)+ " (403)");
				break;
			case ConnectionManager.ResponseCode_Not_Found:
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer)+ " (404)");
				break;
			case ConnectionManager.ResponseCode_Internal_Server_Error:
				updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer)+ " (500)");
				break;
			case ConnectionManager.ResponseCode_Service_Unavailable:
				updateEmptyFields(context.getResources().getString(R.string.Error_No_CommandCenter)+ " (503)");
				break;
			default:
				// An empty or null result returns before any adapter is replaced, so the lists
				// keep their previous rows and the (999) text appears only in tabs that are
				// already empty.
				if(entries == null || entries.size() == 0)
				{
					updateEmptyFields(context.getResources().getString(R.string.Error_No_CommandCenter)+ " (999)");
					return;
				}
				
				List<MonitorEntry> entriesVoltage = new ArrayList<MonitorEntry>();
				List<MonitorEntry> entriesFrequency = new ArrayList<MonitorEntry>();
				List<MonitorEntry> entriesTemperature = new ArrayList<MonitorEntry>();
				List<MonitorEntry> entriesGreen = new ArrayList<MonitorEntry>();
				
				// Groups 1 to 4 map to the tabs in pager order, e.g. group 3 goes to the
				// temperature tab; an entry with any other group appears in no tab.
				for(MonitorEntry entry : entries)
				{
					switch(entry.getGroup()) {
	    			case 1:
	    				entriesVoltage.add(entry);
	    				break;
	    			case 2:    				
	    				entriesFrequency.add(entry);
	    				break;
	    			case 3:
	    				entriesTemperature.add(entry);
	    				break;    				
	    			case 4:
	    				entriesGreen.add(entry);
	    				break;
	    		}
				}
		    	// New adapters over new lists replace the old ones each time, so a refresh never
		    	// merges with earlier data.
		    	adapterVoltage = new MonitorEntryAdapter(MonitorActivity.this, entriesVoltage);
		    	listViewVoltage.setAdapter(adapterVoltage);

		    	adapterFrequency = new MonitorEntryAdapter(MonitorActivity.this, entriesFrequency);
		    	listViewFrequency.setAdapter(adapterFrequency);
		    	
		    	adapterTemperature = new MonitorEntryAdapter(MonitorActivity.this, entriesTemperature);
		    	listViewTemperature.setAdapter(adapterTemperature);

		    	adapterGreen = new MonitorEntryAdapter(MonitorActivity.this, entriesGreen);
		    	listViewGreen.setAdapter(adapterGreen);
		    	
		    	BtnRefresh.setEnabled(true);
			}
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
    	// The application context is cast to CommandCenter, so the app must declare that class as
    	// its Application or onCreate fails here.
    	app = (CommandCenter) context.getApplicationContext();
    	setContentView(R.layout.monitor);
    	// Registration lets application code reach this activity; onDestroy removes it.
    	app._MonitorActivity = this;
    	
    	LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each tab layout is inflated without a parent because the pager adds it later. The casts
        // rely on the ListView being child 0 and the empty TextView being child 1.
        viewVoltage = (LinearLayout) vi.inflate(R.layout.monitor_tab_voltage, null);
        listViewVoltage = (ListView) viewVoltage.getChildAt(0);
        emptyVoltage = (TextView) viewVoltage.getChildAt(1);
        listViewVoltage.setItemsCanFocus(false);
        listViewVoltage.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listViewVoltage.setEmptyView(emptyVoltage);    
        // The adapter is still null here, so the list shows its empty view until data arrives.
        listViewVoltage.setAdapter(adapterVoltage);
        
        viewFrequency = (LinearLayout) vi.inflate(R.layout.monitor_tab_frequency, null);
        listViewFrequency = (ListView) viewFrequency.getChildAt(0);
        emptyFrequency = (TextView) viewFrequency.getChildAt(1);
        listViewFrequency.setItemsCanFocus(false);
        listViewFrequency.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listViewFrequency.setEmptyView(emptyFrequency);    
        listViewFrequency.setAdapter(adapterFrequency);
        
        viewTemperature = (LinearLayout) vi.inflate(R.layout.monitor_tab_temperature, null);
        listViewTemperature = (ListView) viewTemperature.getChildAt(0);
        emptyTemperature = (TextView) viewTemperature.getChildAt(1);
        listViewTemperature.setItemsCanFocus(false);
        listViewTemperature.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listViewTemperature.setEmptyView(emptyTemperature);    
        listViewTemperature.setAdapter(adapterTemperature);
        
        viewGreen = (LinearLayout) vi.inflate(R.layout.monitor_tab_green, null);
        listViewGreen = (ListView) viewGreen.getChildAt(0);
        emptyGreen = (TextView) viewGreen.getChildAt(1);
        listViewGreen.setItemsCanFocus(false);
        listViewGreen.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listViewGreen.setEmptyView(emptyGreen);    
        listViewGreen.setAdapter(adapterGreen);
        
        
    	monitorPagerAdapter = new MonitorPagerAdapter();
    	monitorPager = (ViewPager) findViewById(R.id.monitorPager);
    	monitorPager.setAdapter(monitorPagerAdapter);
    	monitorPager.setOnPageChangeListener(this);
    	// A limit of 3 keeps all four pages alive, so the prebuilt views are not removed while
    	// swiping.
    	monitorPager.setOffscreenPageLimit(VIEWPAGER_PAGES_COUNT - 1);
    	
    	tabHost = (TabHost) findViewById(R.id.tabhost_monitor);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
     
		tabWidget = tabHost.getTabWidget();

		// Tabs are added in the same order as pager positions 0 to 3, which the click listeners
		// and onPageSelected rely on.
		addTab(getString(R.string.voltage), R.id.tab_monitor_voltage_ph);
		addTab(getString(R.string.frequency), R.id.tab_monitor_frequency_ph);
		addTab(getString(R.string.temperature), R.id.tab_monitor_temperature_ph);
		addTab(getString(R.string.green), R.id.tab_monitor_green_ph);
		
		BtnRefresh = (ImageButton) findViewById(R.id.btnmonitorrefresh);		
		BtnRefresh.setEnabled(false);      
		
		Display display = getWindowManager().getDefaultDisplay();
		// Each tab gets a third of the screen width, so the four tabs overflow by one tab. At 720
		// px wide they are 240 px each, 960 px in all, and onTabChanged scrolls by that third.
		int tabWidth = display.getWidth() / 3;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    // Converts 35 dp to pixels, e.g. 70 px at a density of 2.0.
	    float tabHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, displayMetrics);               

		for(int i = 0; i < VIEWPAGER_PAGES_COUNT; i++)
		{
			View tab = tabWidget.getChildAt(i);
			tab.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, (int)tabHeight));
        	
        	// The tab index stored as the tag drives both the TabHost and the pager, so a tap
        	// moves them together.
        	tab.setTag(i);
        	tab.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Integer tag = (Integer) v.getTag();
        			
        			tabHost.setCurrentTab(tag);
					monitorPager.setCurrentItem(tag);
        		}
        	});
		}
		
		// Stays empty until loadEntries replaces it; the handler treats an empty list and null
		// alike.
		entries = new ArrayList<MonitorEntry>();
       		
	}
	
	@Override
	protected void onDestroy()
	{
		// Clears the reference only if it still points at this instance, so a newer
		// MonitorActivity registered in the meantime is left in place.
		if (app._MonitorActivity == this)
			app._MonitorActivity = null;
		super.onDestroy();
	}
	
	/**
	 * The label is both the shown text and, with tab in front, the tab id that onTabChanged
	 * receives.
	 */
	private void addTab(String labelId, int tabContentId) 
	{
		TextView title;
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost_monitor);
        TabWidget tabWidget = tabHost.getTabWidget();
        
        TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);

        // Inflated against tabWidget to get its layout parameters but not attached; tabHost.addTab
        // attaches it.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_inner, tabWidget, false);

        title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(labelId);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        spec.setIndicator(tabIndicator);
        // The content is a view id from the monitor layout; the lists themselves live in the pager
        // pages.
        spec.setContent(tabContentId);
        tabHost.addTab(spec);
        // Runs on every call; each call installs this same activity, so the last setting is always
        // this activity.
        tabHost.setOnTabChangedListener(this);
    }

	 /**
	  * Puts the same message into all four empty views and also shows it as a toast, because a tab
	  * that still has rows hides its empty view.
	  */
	 private void updateEmptyFields(String message)
	    {	    		
	    	emptyVoltage.setText(message);
	    	emptyFrequency.setText(message);
	    	emptyTemperature.setText(message);
	    	emptyGreen.setText(message);
	    	
	    	Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			if (toast != null) {
				// With a known display height, the toast is placed DisplayHeight - 25 px from the
				// top, e.g. 775 px on an 800 px screen, which puts it near the bottom. Otherwise
				// the app's fixed Toast_Position_Y is used.
				if (app.DisplayHeight > 0)
					toast.setGravity(Gravity.TOP, 0, app.DisplayHeight - 25);
				else
					toast.setGravity(Gravity.TOP, 0, app.Toast_Position_Y);
				toast.show();
			}
	    }
		
	/**
	 * Does not call loadEntries itself. It only disables the button, shows a progress message and
	 * sets app.OnRefresh.
	 */
	public void onClickRefresh(View v) {
		BtnRefresh.setEnabled(false);
				
		app.ShowMessage(this, getResources().getString(R.string.retreiving_data));
		app.OnRefresh = true;		
	}
	
	/**
	 * Loads synchronously through ConnectionManager.loadData and expects a MonitorHandler back;
	 * ConnectionManager also receives this activity and the handler. Only a non-null result
	 * replaces entries and posts message 0. A null result or any exception, including a failed
	 * cast, posts nothing from here.
	 */
	public void loadEntries() {	
		try {
			ConnectionManager connectionManager = new ConnectionManager(context,this,handler);
			
			MonitorHandler monitorHandler = (MonitorHandler) connectionManager.loadData("");			
			
			if(monitorHandler != null)
			{
				entries = monitorHandler.getEntries();
				handler.sendEmptyMessage(0);
			}
		}
		catch (Exception e) {
			Log.e("MSI Command Center",CLASSTAG, e);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// A swipe updates the tab, and the tab change listener only scrolls the strip without
		// touching the pager, so the two never loop.
		tabHost.setCurrentTab(position);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tabs are a third of the width wide, so offset 0 shows tabs 0 and 1 fully and offset
		// width/3 shows tabs 2 and 3. At 720 px the strip scrolls to 240 px.
		if (tabId.equals("tabVoltage") || tabId.equals("tabFrequency")) {
		    findViewById(R.id.tabScrollView).scrollTo(0, 0);
		} else {		
			Display display = getWindowManager().getDefaultDisplay();
			findViewById(R.id.tabScrollView).scrollTo(display.getWidth() / 3, 0);
		}
	}
	
	/**
	 * Serves the four views built in onCreate instead of creating pages, so each page's key object
	 * is the view itself.
	 */
	private class MonitorPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return VIEWPAGER_PAGES_COUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {		
			LinearLayout v = null;
			
			switch (position){
				case 0:
					v = viewVoltage;
					break;
				case 1:
					v = viewFrequency;
					break;
				case 2:
					v = viewTemperature;
					break;
				case 3:
					v = viewGreen;
					break;
			}

			// Only positions 0 to 3 have a view, which matches getCount. The pager places pages by
			// position, not by child order.
			collection.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; instantiateItem adds the same instance again.
			container.removeView((LinearLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check works because instantiateItem returns the page view as its key
			// object.
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; the pages come from fields set in onCreate.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Presents one group's entries as rows; the list is fixed at construction, and a refresh
	 * replaces the whole adapter.
	 */
	private class MonitorEntryAdapter extends BaseAdapter {

		private List<MonitorEntry> items;
		
		public MonitorEntryAdapter(Context context, List<MonitorEntry> items) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			MonitorEntry entry = items.get(position);
			
			if (entry == null)
				return null;
			
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.monitor_entry, null);
			
			// The label is always shown; for an error entry, MonitorHandler puts the error text
			// into the label.
			TextView labelTextView = (TextView) v.findViewById(R.id.label);
			if (labelTextView != null) {
				labelTextView.setText(entry.getLabel());
			}
			
			// An error entry shows only its label; its data and units views keep whatever the row
			// layout defines.
			if (entry.getIsError()==false) {
				TextView dataTextView = (TextView) v.findViewById(R.id.data);
				if (dataTextView != null) {
					try {
						// Shows the float with Java's default formatting, e.g. 12.5 as "12.5"; the
						// entry's format value is not used here.
						dataTextView.setText(String.valueOf(entry.getData()));
					} catch (Exception e) {
						dataTextView.setText(String.valueOf(entry.getData()));
					}
				}
				
				TextView unitsTextView = (TextView) v.findViewById(R.id.units);
				if (unitsTextView != null) {
					unitsTextView.setText(entry.getUnits());
				}
			}
			
			return v;
		}
	}
}
