/*
 * Shows overclock entries on three swipeable pages, one each for groups 1, 2 and 3, kept in step
 * with a row of tabs, and sends the user's changed values to the host in a form POST. loadEntries
 * fetches a list through ConnectionManager into updatedEntries and posts message 0 to the handler.
 * The handler, running on the UI thread, uses ocApplyRefreshType to decide whether to rebuild all
 * three adapters, rebuild only the group 3 adapter, or copy new values into the existing entry
 * objects. Edits from dialogs and the increment/decrement buttons change the shared entries list
 * in place, using each row's view tag as its index. ApplyChanges then runs CommitChanges on a
 * worker thread and hands the response text back to the handler as Apply_Finish.
 */
package com.telvevel.commandcenter.overclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AbsListView;
import android.widget.EditText;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements the pager's page-change callbacks so that a swipe also moves the selected tab; tab
 * clicks move the pager the other way in onCreate.
 */
public class OverclockActivity extends Activity  implements ViewPager.OnPageChangeListener {
	
	private static final String CLASSTAG = OverclockActivity.class.getSimpleName();
	
	/**
	 * Must match the three addTab calls and the three views returned by the pager adapter; the
	 * tab-sizing loop in onCreate reads exactly this many tab children.
	 */
	private static final int VIEWPAGER_PAGES_COUNT = 3;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; removeDialog is called with the same
	 * id on every way out, so each showDialog builds a fresh dialog.
	 */
	static final int DIALOG_KEYIN_NEWVAL_ID = 0;
	static final int DIALOG_SELECT_NEWVAL_ID = 1;
	
	private OverclockPagerAdapter overclockPagerAdapter;
	private ViewPager overclockPager;
	private TabHost tabHost;
	private TabWidget tabWidget;
	
	protected Dialog mSplashDialog;
	
	/**
	 * These stay null until the handler's first successful load builds them, which is why
	 * refreshDataAdapter and clearDataAdapter check for null.
	 */
	private OverclockEntryAdapter adapterOCOV, adapterGreen, adapterDRAM;
	private Context context = null;
	private CommandCenter app = null;
	/**
	 * entries is the full list in host order, and row buttons carry their position in it as their
	 * tag; updatedEntries holds the latest fetch until the handler merges it.
	 */
	private List<OverclockEntry> entries = null, updatedEntries = null;
	private LinearLayout viewOCOV = null, viewGreen = null, viewDRAM = null;
	private ListView listViewOCOV = null, listViewGreen = null, listViewDRAM = null;
	private TextView emptyOCOV, emptyGreen, emptyDRAM;
	/**
	 * Position in entries of the row whose value button was pressed; onCreateDialog reads it to
	 * pick the entry to edit.
	 */
	private int selectedEntry = -1;
	
	// 0 - ListViewOCOV, 1 - ListViewGreen, 2 - ListViewDRAM
	int[] indexCurRow = {0,0,0};
	/**
	 * Pixel offset of the first visible row's top edge, paired with indexCurRow so
	 * setSelectionFromTop can put the list back exactly, not just at the right row.
	 */
	int[] topCurRow = {0,0,0};
	
	/**
	 * ALL rebuilds every adapter from the fetched list, DRAM_ONLY rebuilds only group 3 after a
	 * channel change, and NONE copies fresh values into the entry objects already on screen.
	 */
	static final int OCAPPLY_REFRESH_ALL = 0, OCAPPLY_REFRESH_DRAM_ONLY = 1, OCAPPLY_REFRESH_NONE = 2;
	/**
	 * Starts at ALL so the first successful load builds the adapters that the other modes expect
	 * to exist.
	 */
	int ocApplyRefreshType = OCAPPLY_REFRESH_ALL;
	
	/**
	 * Set by onClickOCDefault and read once by CommitChanges, which then sends every entry instead
	 * of only dirty ones and clears the flag.
	 */
	private boolean ClickDefault = false;
	/**
	 * The handler looks for these strings inside the host's response text; a response containing
	 * UNKNOWN_STATE is reported to the user as a failure.
	 */
	private static final String UNKNOWN_STATE = "Press Refresh to get the latest values.";
	private static final String SETTINGS_SUCCESSFUL = "Successfully applied new settings";
	private static final String SETTINGS_FAILED = "Failed to apply new settings on host";
	private static final String SETTINGS_SUCCESSFUL_RESTART = "Successfully applied new settings - Restart Required";
	
	private ImageButton BtnRefresh = null;
	private ImageButton BtnApply = null;
	private ImageButton BtnDefault = null;
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity,
	 * and both load results and apply results are handled on the UI thread.
	 */
	private final Handler handler = new Handler() {
						
		@Override
		public void handleMessage(Message msg) {
			
			Toast toast = null;
			
			String PackageContent = "";
			
			// The three buttons are switched off at the start of every message and switched back
			// on only in the default branch with data, so errors and Apply_Finish leave them off
			// until the next good load.
			app.DismissMessages();
			
			BtnRefresh.setEnabled(false);
			BtnApply.setEnabled(false);
			BtnDefault.setEnabled(false);
		
			PackageContent = msg.getData().getString("PackageContent");
			
			if (PackageContent != null)
			{
				// Strips the fixed XML wrapper so that only the message text remains; the contains
				// checks below still match if the wrapper is absent.
				PackageContent = PackageContent.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><info><message>", "");
				PackageContent = PackageContent.replace("</message></info>", "");
	
				// The restart message contains the plain success message, so it is checked first
				if (PackageContent.contains(SETTINGS_SUCCESSFUL_RESTART))
				{
					toast = Toast.makeText(OverclockActivity.this, SETTINGS_SUCCESSFUL_RESTART, Toast.LENGTH_SHORT);
				}
				else if (PackageContent.contains(SETTINGS_SUCCESSFUL))
				{
					toast = Toast.makeText(OverclockActivity.this, SETTINGS_SUCCESSFUL, Toast.LENGTH_SHORT);
				}
				else if (PackageContent.contains(SETTINGS_FAILED))
				{
					toast = Toast.makeText(OverclockActivity.this, SETTINGS_FAILED, Toast.LENGTH_SHORT);
				}
				else if (PackageContent.contains(UNKNOWN_STATE))
				{
					toast = Toast.makeText(OverclockActivity.this, SETTINGS_FAILED + ".", Toast.LENGTH_SHORT);
				}
	
				if (toast != null)
				{
					// With a known DisplayHeight the toast sits 25 px above that height from the
					// top, for example 800 gives a y offset of 775; otherwise the application's
					// fallback position is used.
					if (OverclockActivity.this.app.DisplayHeight > 0)
						toast.setGravity(Gravity.TOP,0,OverclockActivity.this.app.DisplayHeight - 25);
					else
						toast.setGravity(Gravity.TOP,0,OverclockActivity.this.app.Toast_Position_Y);
					toast.show();
				}
			}
			
			switch (msg.what)
			{
				// Each error code writes its text into all three empty views; updateEmptyFields
				// also clears the lists and resets the refresh type to ALL.
				case ConnectionManager.NoNetwork:
					updateEmptyFields(context.getResources().getString(R.string.no_network));
					break;
				case ConnectionManager.UnKnowError:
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
					updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer) + " (403)");
					break;
				case ConnectionManager.ResponseCode_Not_Found:
					updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer) + " (404)");
					break;
				case ConnectionManager.ResponseCode_Internal_Server_Error:
					updateEmptyFields(context.getResources().getString(R.string.Error_RemoteServer) + " (500)");
					break;
				case ConnectionManager.ResponseCode_Service_Unavailable:
					updateEmptyFields(context.getResources().getString(R.string.Error_No_CommandCenter) + " (503)");
					break;
				// After an apply, the next load rebuilds all three lists, because the host may
				// have changed values other than the edited ones.
				case ConnectionManager.Apply_Finish:
					ocApplyRefreshType = OCAPPLY_REFRESH_ALL;
					break;
				default:
					// A null or empty fetch falls through to the (999) message, so the buttons
					// stay disabled and the lists are cleared.
					if (updatedEntries != null && updatedEntries.size() != 0)
					{
						switch (ocApplyRefreshType)
						{
							case OCAPPLY_REFRESH_ALL:
								// entries becomes a copy of the fetched list and is split by group
								// into three new adapters; an entry whose group is not 1, 2 or 3
								// stays in entries but appears on no page.
								entries = new ArrayList<OverclockEntry>(updatedEntries);
								List<OverclockEntry> entriesOCOV = new ArrayList<OverclockEntry>();
								List<OverclockEntry> entriesGreen = new ArrayList<OverclockEntry>();
								List<OverclockEntry> entriesDRAM = new ArrayList<OverclockEntry>();
								OverclockEntry entry = null;
								Iterator<OverclockEntry> eIterator = entries.iterator();
								while(eIterator.hasNext())
								{
									entry = eIterator.next();
									switch (entry.getGroup())
									{
									case 1:
										entriesOCOV.add(entry);
										break;
									case 2:
										entriesGreen.add(entry);
										break;
									case 3:
										entriesDRAM.add(entry);
										break;
									}
								}
								adapterOCOV = new OverclockEntryAdapter(OverclockActivity.this, entriesOCOV);
								listViewOCOV.setAdapter(adapterOCOV);
	
								adapterGreen = new OverclockEntryAdapter(OverclockActivity.this, entriesGreen);
								listViewGreen.setAdapter(adapterGreen);
								adapterDRAM = new OverclockEntryAdapter(OverclockActivity.this, entriesDRAM);
								listViewDRAM.setAdapter(adapterDRAM);
								
								// Restore Scroll Positions
								restoreListViewScrollPositions();
	
								break;
								
							case OCAPPLY_REFRESH_DRAM_ONLY:
								if (ocApplyRefreshType == OCAPPLY_REFRESH_DRAM_ONLY)
								{
									// Only group 3 is rebuilt from the fetched list; the other
									// pages keep their adapters and any unapplied edits.
									entriesDRAM = new ArrayList<OverclockEntry>();
									for (OverclockEntry e : updatedEntries) {
										if (e.getGroup() == 3)
											entriesDRAM.add(e);
									}
									
									adapterDRAM = new OverclockEntryAdapter(OverclockActivity.this, entriesDRAM);
									listViewDRAM.setAdapter(adapterDRAM);
									
									refreshDataAdapter(3);
									
									// Swaps each group 3 entry in entries for the fetched entry
									// with the same ID, so row tags that index entries now reach
									// the objects the new DRAM adapter shows.
									for (int i = 0; i < entries.size(); i++)
									{
										OverclockEntry eLocal = entries.get(i);
										if (eLocal.getGroup() == 3)
										{
											for (OverclockEntry eServer : entriesDRAM)
											{
												if (eLocal.getEntryID() == eServer.getEntryID())
												{
													entries.set(i, eServer);
													break;
												}
											}
										}
									}
								}
								break;
							case OCAPPLY_REFRESH_NONE:
								// Keeps the existing entry objects and adapters and copies only
								// the data of the fetched entry with a matching ID; an entry with
								// no match keeps its old data.
								for (int i = 0; i < entries.size(); i++)
								{
									OverclockEntry eLocal = entries.get(i);
									
									for (OverclockEntry eServer : updatedEntries)
									{
										if (eLocal.getEntryID() == eServer.getEntryID())
										{
											eLocal.setData(eServer.getData());
											break;
										}
									}
								}
								
								adapterOCOV.notifyDataSetChanged();   
								adapterGreen.notifyDataSetChanged();                              
								adapterDRAM.notifyDataSetChanged();
						}
						
						// Set the Refresh Type to None
						ocApplyRefreshType = OCAPPLY_REFRESH_NONE;
						
						BtnRefresh.setEnabled(true);
						BtnApply.setEnabled(true);
						BtnDefault.setEnabled(true);
					}
					else
					{
						updateEmptyFields(context.getResources().getString(R.string.Error_No_CommandCenter) + " (999)");
					}
					break;
			}
		}
     };
     
     @Override
     protected void onDestroy()
     {
    	 // Clears the application's reference only if it still points at this instance, so a newer
    	 // instance registered in its own onCreate is not wiped.
    	 if (app._OverclockActivity == this)
    		 app._OverclockActivity = null;
    	 super.onDestroy();
     }
     
     /**
      * labelId is both the shown text and part of the tab tag, "tab" plus the label; contentId is
      * a view from the layout, while the visible pages come from the ViewPager.
      */
     private void addTab( String labelId, int contentId )
     {
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost_overclock);
         TabWidget tabWidget = tabHost.getTabWidget();
         TabHost.TabSpec spec = tabHost.newTabSpec( "tab" + labelId );

 		// Inflated with the tab widget as parent only for its layout params; attach is false
 		// because addTab puts the indicator in place.
 		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_inner, tabWidget, false);
		
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);

         spec.setIndicator( tabIndicator );
         spec.setContent( contentId );
         tabHost.addTab(spec);
     }
     
     @Override
     public void onCreate(Bundle savedInstanceState) 
     {
         super.onCreate(savedInstanceState);
         
         // The application context is cast to CommandCenter, which holds the display sizes,
         // credentials, base URL and status flags used throughout.
         context = getApplicationContext();
         app = ((CommandCenter)context.getApplicationContext());
         
         // Shown before setContentView and dismissed 3 seconds later by a delayed runnable,
         // regardless of whether data has arrived.
         showSplashScreen();
         
         setContentView(R.layout.overclock);
         
         // Publishes this instance on the application object; onDestroy removes it only if no
         // newer instance has replaced it.
         app._OverclockActivity = this;
         
         LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
         viewOCOV = (LinearLayout)vi.inflate(R.layout.information_tab_mainboard, null);
         // Each tab layout must have the ListView as child 0 and the empty-state TextView as child
         // 1; another order makes these casts fail.
         listViewOCOV = (ListView)viewOCOV.getChildAt(0);
         emptyOCOV = (TextView)viewOCOV.getChildAt(1);
         listViewOCOV.setItemsCanFocus(false);
         listViewOCOV.setChoiceMode(ListView.CHOICE_MODE_NONE);
         listViewOCOV.setEmptyView(emptyOCOV);
         // The adapter is still null here, so the list shows its empty view until the handler sets
         // a real adapter.
         listViewOCOV.setAdapter(adapterOCOV);
         // Tags 0, 1 and 2 pick this list's slot in indexCurRow and topCurRow when its scroll
         // position is stored.
         listViewOCOV.setTag(0);
         listViewOCOV.setOnScrollListener(customListViewScrollListener);
         
         viewGreen = (LinearLayout)vi.inflate(R.layout.information_tab_cpu, null);
         listViewGreen = (ListView)viewGreen.getChildAt(0);
         emptyGreen = (TextView)viewGreen.getChildAt(1);
         listViewGreen.setItemsCanFocus(false);
         listViewGreen.setChoiceMode(ListView.CHOICE_MODE_NONE);
         listViewGreen.setEmptyView(emptyGreen);
         listViewGreen.setAdapter(adapterGreen);
         listViewGreen.setTag(1);
         listViewGreen.setOnScrollListener(customListViewScrollListener);
         
         viewDRAM = (LinearLayout)vi.inflate(R.layout.information_tab_memory, null);
         listViewDRAM = (ListView)viewDRAM.getChildAt(0);
         emptyDRAM = (TextView)viewDRAM.getChildAt(1);
         listViewDRAM.setItemsCanFocus(false);
         listViewDRAM.setChoiceMode(ListView.CHOICE_MODE_NONE);
         listViewDRAM.setEmptyView(emptyDRAM);
         listViewDRAM.setAdapter(adapterDRAM);
         listViewDRAM.setTag(2);
         listViewDRAM.setOnScrollListener(customListViewScrollListener);
         
     	overclockPagerAdapter = new OverclockPagerAdapter();
		overclockPager = (ViewPager)findViewById(R.id.overclockPager);
		overclockPager.setAdapter(overclockPagerAdapter);
		overclockPager.setOnPageChangeListener(this);
		// A limit of 2 keeps all three pages attached, so instantiateItem does not add a page view
		// that still has a parent, which addView would reject.
		overclockPager.setOffscreenPageLimit(2);
	
		tabHost = (TabHost)findViewById(R.id.tabhost_overclock);
		// setup must run before tabs are added when the TabHost is found by id rather than
		// provided by a TabActivity.
		tabHost.setup();
		tabWidget = tabHost.getTabWidget();
		
		addTab(getString(R.string.ocov),  R.id.tab_overclock_ocov_ph);
		addTab(getString(R.string.green),  R.id.tab_overclock_green_ph);
		addTab(getString(R.string.dram_timings),  R.id.tab_overclock_dram_ph);
		
		BtnRefresh = (ImageButton)findViewById(R.id.btnoverclockrefresh);
		// All three buttons start disabled and are enabled by the handler once a non-empty list
		// has been shown.
		BtnRefresh.setEnabled(false);
		
		BtnApply = (ImageButton)findViewById(R.id.btnoverclockapply);
		BtnApply.setEnabled(false);
		
		BtnDefault = (ImageButton)findViewById(R.id.btnoverclockdefault);
		BtnDefault.setEnabled(false);
		
		Display display = getWindowManager().getDefaultDisplay();
		// Each tab gets a third of the display width; 35 dp becomes pixels through the display
		// density, for example 35 at density 1.5 is 52.5, cast down to 52.
		int tabWidth = display.getWidth() / 3;
		
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, dm);

		for (int i = 0; i < VIEWPAGER_PAGES_COUNT; i++)
		{
			View tab = tabWidget.getChildAt(i);
			tab.setLayoutParams ( new LinearLayout.LayoutParams(tabWidth, tabHeight));
			// The tab's position is stored as its tag so one shared click handler can read which
			// page to show.
			tab.setTag(i);
			tab.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Integer tag = (Integer) v.getTag();
					tabHost.setCurrentTab(tag);
					// Both controls are set directly; onPageSelected then selects the same tab
					// again, which changes nothing.
					overclockPager.setCurrentItem(tag);
				}
			});
		}
		
         // Starts empty and is replaced by a copy of the fetched list when the handler builds the
         // adapters.
         entries = new ArrayList<OverclockEntry>();
     }
     
     private void updateEmptyFields(String message)
     {
    	 // Resetting to ALL makes the next good load rebuild the adapters, since their items may
    	 // be cleared just below.
    	 ocApplyRefreshType = OCAPPLY_REFRESH_ALL;
    	  
    	 emptyOCOV.setText(message);
    	 emptyGreen.setText(message);
    	 emptyDRAM.setText(message);
    	 
    	 // An empty message only refreshes the lists; any other text also removes their items, so
    	 // the empty view with the message is shown.
    	 if (!message.equals(""))
    		 clearDataAdapter(OCAPPLY_REFRESH_ALL);
    	 refreshDataAdapter(OCAPPLY_REFRESH_ALL);
     }
     
     protected void removeSplashScreen() 
     {
         // The null check and reset let this run twice without error, for example from the delayed
         // runnable after an earlier manual call.
         if (mSplashDialog != null) 
         {
             mSplashDialog.dismiss();
             mSplashDialog = null;
         }
     }
     
     protected void showSplashScreen()
     {
    	 try
    	 {
	         mSplashDialog = new Dialog(this, R.style.SplashScreen);
	         mSplashDialog.setContentView(R.layout.splashscreen);
	         mSplashDialog.setCancelable(false);
	         mSplashDialog.show();
	         
	         // Remove the splash screen after 3 seconds
	         final Handler handler = new Handler();
	         handler.postDelayed(new Runnable() {
	           @Override
	           public void run() {
	        	   OverclockActivity.this.removeSplashScreen();
	           }
	         }, 3000);
    	 }
    	 catch (Exception ex) {}
     }
     
     private void storeListViewScrollPosition(AbsListView curListView)
     {
    	 // Saves the first visible position and its child's top offset in the slot given by the
    	 // list's tag; an empty list has no child 0 and saves 0.
    	 if (curListView != null)
    	 {
    		 indexCurRow[(Integer)curListView.getTag()] = curListView.getFirstVisiblePosition();
             View view = curListView.getChildAt(0);   
             topCurRow[(Integer)curListView.getTag()] = (view == null ? 0 : view.getTop());
    	 }
     }
     
     private void storeListViewScrollPositions()
     {
    	 storeListViewScrollPosition(listViewOCOV);
    	 storeListViewScrollPosition(listViewGreen);
    	 storeListViewScrollPosition(listViewDRAM);
     }
     
     /**
      * Each list is restored inside its own try, so a failure on one page does not stop the
      * others.
      */
     private void restoreListViewScrollPositions()
     {
    	 try {
    		 listViewOCOV.setSelectionFromTop(indexCurRow[0], topCurRow[0]);
    	 } catch (Exception e){}
    	 
    	 try {
    		 listViewGreen.setSelectionFromTop(indexCurRow[1], topCurRow[1]);
    	 } catch (Exception e){}
    	 
    	 try {
    		 listViewDRAM.setSelectionFromTop(indexCurRow[2], topCurRow[2]);
    	 } catch (Exception e){}
     }
     
     public void loadEntries() 
     {
     	// Cleared first so that a failed fetch leaves null, which the handler's default branch
     	// reports as the (999) error.
     	updatedEntries = null;
     	
     	try
     	{
	     	// The handler is passed to ConnectionManager along with the context and this activity;
	     	// the loaded result is returned as an OverclockHandler.
	     	ConnectionManager connect = new ConnectionManager(context, this, handler);
	     	OverclockHandler overclockHandler = (OverclockHandler)connect.loadData("");
	        
	 		if (overclockHandler != null)
	 		{
	 			updatedEntries = overclockHandler.getEntries();
	 		
	 			// Message 0 hands the fetched list to the handler, so the adapters are changed on
	 			// the UI thread.
	 			handler.sendEmptyMessage(0);
	 		}
     	}
     	catch (Exception ex)
     	{
     		Log.e("MSI Command Center", CLASSTAG, ex);
     	}
     }
     
     /**
      * Builds the edit dialog for the entry at selectedEntry: a text field bounded by the entry's
      * min and max labels, or a single-choice list of all its values. Every button and cancel path
      * calls removeDialog, so the next showDialog rebuilds against whatever entry is selected then
      * rather than reusing a cached dialog.
      */
     @Override
     protected Dialog onCreateDialog(int id) {
         Dialog dialog = null;
         AlertDialog.Builder builder = null;
         OverclockEntry curEntry = entries.get(selectedEntry);
         
         switch(id) {

         case DIALOG_KEYIN_NEWVAL_ID:
             if (curEntry != null)
             {
            	 builder = new AlertDialog.Builder(this);
            	
            	 final EditText txtCur;
            	 
                 LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 View v = li.inflate(R.layout.overclock_entry_item_dialog, null);
            	 
            	 TextView txtMin = (TextView)v.findViewById(R.id.minimum);
            	 // The minimum, maximum and current value are indexes into the entry's value list,
            	 // turned into text with getAllDataStringByIndex.
            	 txtMin.setText((getString(R.string.min) + ": ") + curEntry.getAllDataStringByIndex(curEntry.getMinLimit()));
            	 
            	 txtCur = (EditText)v.findViewById(R.id.current);
            	 txtCur.setText(curEntry.getAllDataStringByIndex(curEntry.getCurrentData()));
            	 
            	 TextView txtMax = (TextView)v.findViewById(R.id.maximum);
            	 txtMax.setText((getString(R.string.max) + ": ") + curEntry.getAllDataStringByIndex(curEntry.getMaxLimit()));
            	 
            	 builder.setTitle(curEntry.getLabel());
            	 builder.setView(v);
          	     
            	 
                 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
                 {
                		 @Override
                		 public void onClick(DialogInterface dialog, int id)
                		 {
                			 // The typed value is not stored as a float; it is turned into an
                			 // index into the entry's value list, the same form the picker stores.
                			 // An empty or non-numeric text keeps the current value.
                			 try
                			 {
                				 curEntry.setCurrentData(curEntry.getAllDataIndexByFloat(Float.parseFloat(txtCur.getText().toString())));
                				 
                				 curEntry.setIsDirty(true);
                			 }
                			 catch (NumberFormatException e) {}
                			 // The dialog is removed whether or not the parse succeeded, and only
                			 // the entry's own page is refreshed.
                			 OverclockActivity.this.removeDialog(DIALOG_KEYIN_NEWVAL_ID);
                			 refreshDataAdapter(curEntry.getGroup());
                		 }
	                 }
	             );
                 
                 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
                 {
                		 @Override
                		 public void onClick(DialogInterface dialog, int id)
                		 {
                			 OverclockActivity.this.removeDialog(DIALOG_KEYIN_NEWVAL_ID);
                		 }
	                 }
	             );
                                       
                 builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                		 @Override
                		 public void onCancel(DialogInterface dialog)
                		 {
                			 OverclockActivity.this.removeDialog(DIALOG_KEYIN_NEWVAL_ID);
                		 }
                 	}
                 );
                 
                 dialog = builder.create();
             }
             else	// Fail-Safe
            	 dialog = null;
             break;
             
         case DIALOG_SELECT_NEWVAL_ID:
        	 
             if (curEntry != null)
             {
            	 // One option per value in the entry's list, and the default index gets a "
            	 // (default)" suffix; for example 4 values with default 2 label only the third
            	 // option that way.
            	 int numOptions = curEntry.getAllData().length;
            	 final CharSequence[] options = new CharSequence[numOptions];
            	 
            	 for (int i = 0; i < numOptions; i++)
            	 {
            		 if (i == curEntry.getDefaultData())
            			 options[i] = curEntry.getAllDataStringByIndex(i) + " (default)";
            		 else
            			 options[i] = curEntry.getAllDataStringByIndex(i);
            	 }
            	 
            	 builder = new AlertDialog.Builder(this);
                 builder.setTitle(curEntry.getLabel());
                 // The current index is pre-checked, and tapping any option stores that index,
                 // marks the entry dirty and closes the dialog at once.
                 builder.setSingleChoiceItems(options, curEntry.getCurrentData(), new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int item) {
                    	 curEntry.setCurrentData(item);
                    	 curEntry.setIsDirty(true);
                    	 
                         OverclockActivity.this.removeDialog(DIALOG_SELECT_NEWVAL_ID);
                         refreshDataAdapter(curEntry.getGroup());
                     }
                 });
                 
                 // Resets to the entry's default index and marks it dirty, so the next Apply sends
                 // it.
                 builder.setPositiveButton("Default", new DialogInterface.OnClickListener() 
                 {
                		 @Override
                		 public void onClick(DialogInterface dialog, int id)
                		 {
                			 curEntry.setCurrentData(curEntry.getDefaultData());
                			 
                			 curEntry.setIsDirty(true);
                			 OverclockActivity.this.removeDialog(DIALOG_SELECT_NEWVAL_ID);
                			 refreshDataAdapter(curEntry.getGroup());
                		 }
	                 }
	             );
                 
                 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
                 {
                		 @Override
                		 public void onClick(DialogInterface dialog, int id)
                		 {
                			 OverclockActivity.this.removeDialog(DIALOG_SELECT_NEWVAL_ID);
                		 }
	                 }
	             );
                
                 builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                		 @Override
                		 public void onCancel(DialogInterface dialog)
                		 {
                			 OverclockActivity.this.removeDialog(DIALOG_SELECT_NEWVAL_ID);
                		 }
                 	}
                 );
                 
                 dialog = builder.create();
                 
                 dialog.show();
             }
             else	// Fail-Safe
            	 dialog = null;
            break;
            
         default:
            dialog = null;
            break;
         }
         return dialog;
     }
     
     /**
      * The button tag is the row's position in entries, and that position is compared with
      * Entry_Type ordinals, so the dialog choice holds only while each entry sits at the position
      * of its ordinal. OCGenie and LEDAll open the list only when their units are "G", the three
      * ratio and clock entries get typed input, and all others get the list.
      */
     public void onClickOCDataButton(View view)
     {
    	 selectedEntry = Integer.parseInt(view.getTag().toString());
    	 
    	 Integer viewTag = (Integer)view.getTag();
    	 
    	 OverclockEntry curEntry = entries.get(viewTag);
    	 
    	 if (curEntry != null)
    	 {
	    	 if (selectedEntry == OverclockEntry.Entry_Type.OCOV_OCGenie.ordinal()
	    			 || selectedEntry == OverclockEntry.Entry_Type.OCOV_LEDAll.ordinal())
	    	 {
	    		if (curEntry.getUnits().equals("G"))
	    		{
	    			showDialog(DIALOG_SELECT_NEWVAL_ID);
	    		}
	    	 }
	    	 else if (selectedEntry == OverclockEntry.Entry_Type.OCOV_Ratio.ordinal()
	    			 || selectedEntry == OverclockEntry.Entry_Type.OCOV_BaseClock.ordinal()
	    			 || selectedEntry == OverclockEntry.Entry_Type.OCOV_GPURatio.ordinal())
	    	 {
	    		 showDialog(DIALOG_KEYIN_NEWVAL_ID);
	    	 }
	    	 else
	    	 {
	    		 showDialog(DIALOG_SELECT_NEWVAL_ID);
	    	 }
    	 }
     }
     
     /**
      * Steps the entry down one value and redraws its page; for OCGenie and LEDAll without units
      * "G", the row's two buttons act as a two-state switch, hiding decrement and showing
      * increment.
      */
     public void onClickOCDecrement(View view)
     {
    	 Integer viewTag = (Integer)view.getTag();
    	 
    	 OverclockEntry curEntry = entries.get(viewTag);
    	 
    	 if (curEntry != null)
    	 {
    		 curEntry.Decrement();
    		 
    		 if (curEntry.getEntryID() == OverclockEntry.Entry_Type.OCOV_OCGenie.ordinal()
    				 || curEntry.getEntryID() == OverclockEntry.Entry_Type.OCOV_LEDAll.ordinal())
    		 {
	    		  ViewGroup layout = (ViewGroup)view.getParent();
	    		  // Without a parent layout the method returns before refreshing the page, though
	    		  // the entry has already changed.
	    		  if(null==layout)
	    			  return;
	    		     
	    		  if (!curEntry.getUnits().equals("G"))
	    		  {
		    		  ImageButton btn = null;
		    		  
		    		  btn = (ImageButton)layout.findViewById(R.id.ImageButton_Decrement);
		    		  if (null!=btn)
		    			  btn.setVisibility(View.GONE);
		    		  
		    		  btn = (ImageButton)layout.findViewById(R.id.ImageButton_Increment);
		    		  if (null!=btn)
		    			  btn.setVisibility(View.VISIBLE);
	    		  }
    		 }
    		 
    		 refreshDataAdapter(curEntry.getGroup());
    	 }
     }
     
     /**
      * Mirrors onClickOCDecrement: steps the value up and, for the two-state entries, shows
      * decrement and hides increment.
      */
     public void onClickOCIncrement(View view)
     {
    	 Integer viewTag = (Integer)view.getTag();
    	 
    	 OverclockEntry curEntry = entries.get(viewTag);
    	 
    	 if (curEntry != null)
    	 {
    		 curEntry.Increment();
    		 
    		 if (curEntry.getEntryID() == OverclockEntry.Entry_Type.OCOV_OCGenie.ordinal()
    				 || curEntry.getEntryID() == OverclockEntry.Entry_Type.OCOV_LEDAll.ordinal())
    		 {
	    		  ViewGroup layout = (ViewGroup)view.getParent();
	    		  if(null==layout)
	    			  return;
	    		  
	    		  if (!curEntry.getUnits().equals("G"))
	    		  {
		    		  ImageButton btn = null;
		    		  
		    		  btn = (ImageButton)layout.findViewById(R.id.ImageButton_Decrement);
		    		  if (null!=btn)
		    			  btn.setVisibility(View.VISIBLE);
		    		  
		    		  btn = (ImageButton)layout.findViewById(R.id.ImageButton_Increment);
		    		  if (null!=btn)
		    			  btn.setVisibility(View.GONE);
	    		  }
    		 }
    		 
    		 refreshDataAdapter(curEntry.getGroup());
    	 }
     }
     
     /**
      * Does not fetch here; it disables the buttons, shows a progress message, sets the
      * application's OnRefresh flag and asks for a full rebuild on the next load.
      */
     public void onClickOCRefresh(View view)
     {    	 
   	  	 BtnRefresh.setEnabled(false);
   	  	 BtnApply.setEnabled(false);
   	  	 BtnDefault.setEnabled(false);
   	  	 
   	  	 app.ShowMessage(this, getResources().getString(R.string.retreiving_data));
   	  	 
   	  	 app.OnRefresh = true;
   	  	 
   	  	 ocApplyRefreshType = OCAPPLY_REFRESH_ALL;
     }
     
     /**
      * Calls setDefaultData on every entry not already at its default and redraws all pages;
      * nothing is sent until Apply, which then posts the full list because ClickDefault is set.
      */
     public void onClickOCDefault(View view)
     {
    	 if (entries != null)
    	 {
    		 ClickDefault = true;
    		 
    		 Iterator<OverclockEntry> eIterator = entries.iterator();
    		 while(eIterator.hasNext())
             {
    			 OverclockEntry e = eIterator.next();
    			 
	    		 if (e.getCurrentData() != e.getDefaultData())
	    			 e.setDefaultData();
             }
    		 
    		 adapterOCOV.notifyDataSetChanged();   						 
    		 adapterGreen.notifyDataSetChanged();
    		 adapterDRAM.notifyDataSetChanged();
    	 }
     }
     
     /**
      * Reads the first DRAM row and acts only if its ID is the OCOV_Channel ordinal; choosing a
      * channel stores it, marks it dirty and applies at once in DRAM_ONLY mode.
      */
     public void onClickDRAMChannelButton(View view)
     {
    	// Get DRAM Channel Entry
    	 OverclockEntry curEntry = (OverclockEntry)adapterDRAM.getItem(0);
    	 if (curEntry != null)
    	 {
    	 if (curEntry.getEntryID() == OverclockEntry.Entry_Type.OCOV_Channel.ordinal())
    	 {
	    	 final OverclockEntry chInfo = curEntry; 
	    	 int numOptions = curEntry.getAllData().length;
	    	 final CharSequence[] options = new CharSequence[numOptions];
	    	 
	    	 for (int i = 0; i < numOptions; i++)
	    	 {
	    		 options[i] = curEntry.getAllDataStringByIndex(i);
	    	 }
	    	 
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         builder.setTitle(R.string.select_dimm_channel);
	         builder.setItems(options, new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int item) {
            	 chInfo.setCurrentData(item);
            	 chInfo.setIsDirty(true);
            	 
            	 ocApplyRefreshType = OCAPPLY_REFRESH_DRAM_ONLY;
            	 ApplyChanges();
	             }
	         });
	         
	         AlertDialog alert = builder.create();
	         alert.show();
    	 }
    	 }
     }
     
     /**
      * Scroll positions are saved before sending so the handler can restore them after rebuilding;
      * app.WaitApply stays true until the worker thread has posted its result.
      */
     public void onClickOCApply(View view)
     {
    	 ocApplyRefreshType = OCAPPLY_REFRESH_ALL;
    	 app.WaitApply = true;
    	 storeListViewScrollPositions();
    	 ApplyChanges();
     }
     
     public void ApplyChanges()
     {
     	// With entries null nothing is shown or sent.
     	if (entries != null)
     	{
         	// send new value
    		if (ocApplyRefreshType == OCAPPLY_REFRESH_DRAM_ONLY)
    			app.ShowMessage(this, getResources().getString(R.string.querying_channel));
    		else
    			app.ShowMessage(this, getResources().getString(R.string.sending_changes));
    		
            // The HTTP commit runs off the UI thread. The result returns as Apply_Finish, with
            // PackageContent attached only when the response text is non-empty.
            Thread t = new Thread() 
            {
                @Override
                public void run() 
                {
                	String Response = CommitChanges();

            		Message msg = new Message();
            		msg.what = ConnectionManager.Apply_Finish;
            	
            		if (Response != null && !Response.equals(""))
            		{
            			Bundle data =  new Bundle();
            			data.putString("PackageContent", Response);
            			msg.setData(data);
            		}

            		handler.sendMessage(msg);
            		
            		// Cleared only after the result message is queued, so WaitApply covers the
            		// whole request.
            		app.WaitApply = false;
                }
            };
            t.start();    
     	}
     }
     
     /**
      * Blocks until the POST to the base URL plus "/applyOCOV" finishes, with 30 second connect
      * and read timeouts and basic credentials offered for any host and port. It returns the body
      * for status 200 or 400, the reason phrase for other statuses, and the exception message on
      * failure, which may be null.
      */
     private String CommitChanges()
     {
    		String result = "";
    		
    		HttpParams httpParams = new BasicHttpParams();
    		httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
    		
    		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
    		HttpConnectionParams.setSoTimeout(httpParams, 30000);

    		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
    		
    		httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
					new UsernamePasswordCredentials(app.getUsername(), app.getPassword()));
    		
    		
    		HttpPost httppost = new HttpPost(app.getBaseURL() + "/applyOCOV");
    		
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                
                // Default mode sends the fixed pair id0601=0601, then entry 0 under "id0", then
                // every later entry whose ID is not 0; entries with IDs 0, 5 and 7 and values 1, 2
                // and 3 give id0601=0601, id0=1, id5=2, id7=3.
                if (ClickDefault)
                {
                	nameValuePairs.add(new BasicNameValuePair("id0601", "0601"));
                	
                	OverclockEntry eDefault = entries.get(0);
                	nameValuePairs.add(new BasicNameValuePair("id" + Integer.toString(0), Integer.toString(eDefault.getCurrentData())));
                	
                	for (int i = 1; i < entries.size(); i++)
                	{
                		eDefault = entries.get(i);
                		if (eDefault.getEntryID() != 0)
                		{
                    		nameValuePairs.add(new BasicNameValuePair("id" + Integer.toString(eDefault.getEntryID()), Integer.toString(eDefault.getCurrentData())));
                		}
                	}
                	
                	ClickDefault = false;
                }
                else if (ocApplyRefreshType == OCAPPLY_REFRESH_DRAM_ONLY)
                {
                	// Channel mode looks the channel entry up by using its Entry_Type ordinal as a
                	// list position and sends only that one pair.
                	OverclockEntry eChannel = entries.get(OverclockEntry.Entry_Type.OCOV_Channel.ordinal());
        			nameValuePairs.add(new BasicNameValuePair("id" + Integer.toString(eChannel.getEntryID()), Integer.toString(eChannel.getCurrentData())));
                }
                else
                {
                	
	               	// Normal mode sends only dirty entries as "id" plus ID and the current index,
	               	// for example ID 12 at index 4 gives id12=4; with nothing dirty an empty form
	               	// is posted.
	               	for (int i = 0; i < entries.size(); i++) {
	               		OverclockEntry e = entries.get(i);
	               		if (e.getIsDirty())
	               			nameValuePairs.add(new BasicNameValuePair("id" + Integer.toString(e.getEntryID()), Integer.toString(e.getCurrentData())));
	        		}
                }
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                
                // A 400 body is read too, so the host's own failure text can reach the handler's
                // message matching.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || 
                		response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST)
                {
                	try 
                	{
                		BufferedReader in =
                        	new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                		StringBuffer sb = new StringBuffer("");
                		String line = "";
                		// Every line, including the last, is followed by the platform separator,
                		// so the text never equals a message exactly and the handler tests with
                		// contains.
                		String NL = System.getProperty("line.separator");
                		while ((line = in.readLine()) != null) {
                			sb.append(line + NL);
                		}
                		in.close();
                		result = sb.toString();
                	}
                	catch (Exception e)
                	{
                		result = e.getMessage();
                	}
                }
                else
                {
                    result = response.getStatusLine().getReasonPhrase();
                }
            }
            catch (ClientProtocolException e)
            {
            	result = e.getMessage();
            } catch (IOException e) {
            	result = e.getMessage();
            } 
            catch (Exception ex)
            {
            	result = ex.getMessage();
            }
    	
    		// A new client is built on every call, so its connections are shut down before
    		// returning on both the success and the failure paths.
    		httpclient.getConnectionManager().shutdown();
     	return result;
     }
     
     /**
      * Group 0 recurses over groups 1 to 3, so OCAPPLY_REFRESH_ALL, which is also 0, refreshes
      * every page; any other number is ignored.
      */
     private void refreshDataAdapter(int Group)
     {
    	 switch (Group)
    	 {
    	 case 0:
    		 for (int i = 1; i <= 3; i++)
        	 {
    			 refreshDataAdapter(i);
        	 }
    		 break;
    	 case 1:
    		 if (adapterOCOV != null)
    			 adapterOCOV.notifyDataSetChanged();
    		 break;
    	 case 2:
    		 if (adapterGreen != null)
    			 adapterGreen.notifyDataSetChanged();
    		 break;
    	 case 3:
    		 if (adapterDRAM != null)
    			 adapterDRAM.notifyDataSetChanged();
    		 break;
    	 }
     }
     
     /**
      * Same grouping as refreshDataAdapter: 0 clears all three adapters and a null adapter is
      * skipped.
      */
     private void clearDataAdapter(int Group)
     {
    	 switch (Group)
    	 {
    	 case 0:
    		 for (int i = 1; i <= 3; i++)
        	 {
    			 clearDataAdapter(i);
        	 }
    		 break;
    	 case 1:
    		 if (adapterOCOV != null)
    			 adapterOCOV.clearItems();
    		 break;
    	 case 2:
    		 if (adapterGreen != null)
    			 adapterGreen.clearItems();
    		 break;
    	 case 3:
    		 if (adapterDRAM != null)
    			 adapterDRAM.clearItems();
    		 break;
    	 }
     }
     
     @Override
 	public void onPageSelected(int position) {
 		tabHost.setCurrentTab(position);
 	}

 	@Override
 	public void onPageScrollStateChanged(int state) {
 	}

 	@Override
 	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
 	}
 	
 	/**
 	 * Serves the three page layouts built once in onCreate instead of inflating new views, so list
 	 * and adapter references stay valid across swipes.
 	 */
 	private class OverclockPagerAdapter extends PagerAdapter
 	{

 		@Override
 		public int getCount() {
 			return VIEWPAGER_PAGES_COUNT;
 		}

 		@Override
 		public boolean isViewFromObject(View v, Object o)
 		{
 			// instantiateItem returns the page view itself as the key object, so identity is the
 			// right test.
 			return (v == o);   
 		}

 		/**
 		 * Called to inform the adapter that screen updates are about to occur.	
 		 */
 		@Override
 		public void startUpdate(View container){
 		}

 		/**
 		 * Called to inform the adapter that a page has just been added to the view	
 		 */
 		@Override
 		public Object instantiateItem(ViewGroup container, int position) {

 			LinearLayout view = null;
 			// Positions outside 0 to 2 would leave view null; getCount keeps the pager within
 			// three pages.
 			switch (position)
 			{
 				case 0:view = viewOCOV;break;
 				case 1:view = viewGreen;break;
 				case 2:view = viewDRAM;break;
 			}
 			container.addView(view);
 			return view;
 		}


     	/**
     	 * Called to inform the adapter that a screen update has finished.
     	 */
 		@Override
 		public void finishUpdate(View container){
 		}

 		/**
 		 * Informs the adapter that a page has just been removed from the view. 
 		 */
 		@Override
 		public void destroyItem(ViewGroup container, int position, Object view) {
 			// Detaches the page so that a later instantiateItem can add the same view again.
 			container.removeView((LinearLayout) view);
 		}

 		@Override
 		public void restoreState(Parcelable state, ClassLoader loader) {
 		}

 		@Override
 		public Parcelable saveState() {
 			// No pager state is saved; the pages are rebuilt from the activity's fields.
 			return null;
 		}

 	}
 	
 	/**
 	 * Shared by all three lists; whenever any list comes to rest it saves the positions of all
 	 * three, not only the one that scrolled.
 	 */
 	private AbsListView.OnScrollListener customListViewScrollListener = new AbsListView.OnScrollListener() {

         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) 
         {
        	 if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        	 {
        		 storeListViewScrollPositions();
        	 }
         }

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem,
       	        int visibleItemCount, int totalItemCount)
         {
         }
     };
}
