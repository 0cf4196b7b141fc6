/*
 * Shows mainboard, CPU and memory details on three ViewPager pages that are kept in step with a
 * row of three tabs. loadEntries fetches the data through a ConnectionManager and stores the
 * parsed lists. It then posts message 0 to the handler. The handler splits the info entries by
 * group into the mainboard and CPU lists and builds fresh adapters for all three lists. It turns
 * ConnectionManager status codes into text for the three empty views. The memory page shows one
 * DIMM at a time, the one at index currentDimm, chosen from a dialog. onCreate must run before any
 * message is handled, because the handler writes to the list views and empty views that onCreate
 * creates.
 */
package com.telvevel.commandcenter.information;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.telvevel.commandcenter.CommandCenter;
import com.telvevel.commandcenter.ConnectionManager;
import com.telvevel.commandcenter.R;

import java.util.ArrayList;
import java.util.List;

public class InformationActivity extends Activity implements ViewPager.OnPageChangeListener {

    private static final String CLASSTAG = InformationActivity.class.getSimpleName();
    private Context context = null;
    private CommandCenter app = null;
    private List<InformationInfoEntry> entriesInfo = null;
    private List<InformationDRAMEntry> entriesDRAM = null;
    private TabHost tabHost;
    private LinearLayout viewMainboard = null;
    private LinearLayout viewCPU = null;
    private LinearLayout viewMemory = null;
    private InformationPagerAdapter informationPagerAdapter;
    private InformationInfoEntryAdapter adapterMainboard;
    private InformationInfoEntryAdapter adapterCPU;
    private InformationDRAMEntryAdapter adapterMemory;
    private ViewPager informationPager;
    private ListView   listViewMainboard = null;
    private ListView   listViewCPU = null;
    private ListView   listViewMemory = null;
    private TabWidget tabWidget;
    private TextView emptyMainboard;
    private TextView emptyCPU;
    private TextView emptyMemory;
    /**
     * Must match the three tabs added in onCreate and the three positions handled in
     * instantiateItem. It also sets the tab width and the pager's offscreen limit.
     */
    private static final int VIEWPAGER_PAGES_COUNT = 3;
    /**
     * Index into entriesDRAM of the DIMM shown on the memory page. It is set from the selection
     * dialog and reset to 0 when a reload brings fewer DIMMs.
     */
    private int currentDimm = 0;


    /**
     * Created without a Looper argument, so messages are handled on the thread that constructs the
     * activity. Any code that posts here, such as loadEntries, gets its view updates done on that
     * thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            app.DismissMessages();

            switch (msg.what) {
                case ConnectionManager.NoNetwork:
                    updateEmptyFields(context.getResources().getString(R.string.no_network));
                    break;
                case ConnectionManager.UnKnowError:
                    // The numbered suffixes let each remote-server cause be told apart on screen.
                    // The two response-code cases below share the bare message without a number.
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
                    // A 503 uses a different string from the other server errors.
                    updateEmptyFields(context.getResources().getString(R.string.Error_No_CommandCenter) + " (503)");
                    break;
                default:
                    // This branch handles every other code, including the 0 sent by loadEntries.
                    // Data is shown only when the info list is non-empty. A parse error still
                    // yields one flagged entry, so it reaches this branch too.
                    if((entriesInfo != null) && (entriesInfo.size() != 0)) {
                        //Set mainboard specific data:
                        List<InformationInfoEntry> entriesMainboard = new ArrayList<InformationInfoEntry>();
                        List<InformationInfoEntry> entriesCPU = new ArrayList<InformationInfoEntry>();

                        // Entries whose group is neither 1 nor 2 land in no list and are not
                        // shown.
                        for(InformationInfoEntry entry : entriesInfo){

                            //Group 1 is mainboard, group 2 is CPU:
                            switch(entry.getGroup()){
                                case 1:
                                    entriesMainboard.add(entry);
                                    break;
                                case 2:
                                    entriesCPU.add(entry);
                                    break;
                            }
                        }

                        // New adapters are built on each load rather than refilled, so the lists
                        // always show the latest lists set by loadEntries.
                        adapterMainboard = new InformationInfoEntryAdapter(InformationActivity.this, entriesMainboard);
                        listViewMainboard.setAdapter(adapterMainboard);

                        adapterCPU = new InformationInfoEntryAdapter(InformationActivity.this, entriesCPU);
                        listViewCPU.setAdapter(adapterCPU);

                        // A reload with fewer DIMMs shows the first one again.
                        if (currentDimm >= entriesDRAM.size()) currentDimm = 0;
                        adapterMemory = new InformationDRAMEntryAdapter(InformationActivity.this, entriesDRAM);
                        listViewMemory.setAdapter(adapterMemory);
                        // Set only on this data path. The error codes above leave it untouched.
                        app.Load_Information_Status= true;
                    }else {
                        // Reached when the info list is null or empty, for example when a message
                        // arrives before any load has filled the lists.
                        updateEmptyFields(context.getResources().getString(R.string.Error_No_CommandCenter) + " (999)");
                    }
                    break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for resources. Dialogs and inflation use the activity
        // itself.
        context = getApplicationContext();
        app = (CommandCenter) context.getApplicationContext();
        setContentView(R.layout.information);
        // Registers this instance on the shared application object. onDestroy clears it.
        app._InformationActivity = this;

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Load view and list for mainboard information:
        viewMainboard = (LinearLayout) vi.inflate(R.layout.information_tab_mainboard, null);
        // This relies on the layout's child order: child 0 is the list and child 1 is the text
        // used as the empty view. The CPU and memory layouts below follow the same order.
        listViewMainboard = (ListView) viewMainboard.getChildAt(0);
        emptyMainboard = (TextView) viewMainboard.getChildAt(1);

        listViewMainboard.setItemsCanFocus(false);
        listViewMainboard.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listViewMainboard.setEmptyView(emptyMainboard);
        // The adapter is still null here. A ListView with no adapter shows its empty view, so each
        // tab starts with the empty text until data arrives.
        listViewMainboard.setAdapter(adapterMainboard);

        //Load view and list for CPU information:
        viewCPU = (LinearLayout) vi.inflate(R.layout.information_tab_cpu, null);
        listViewCPU = (ListView) viewCPU.getChildAt(0);
        emptyCPU = (TextView) viewCPU.getChildAt(1);

        listViewCPU.setItemsCanFocus(false);
        listViewCPU.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listViewCPU.setEmptyView(emptyCPU);
        listViewCPU.setAdapter(adapterCPU);

        //Load view and list for memory information:
        viewMemory = (LinearLayout) vi.inflate(R.layout.information_tab_memory, null);
        listViewMemory = (ListView) viewMemory.getChildAt(0);
        emptyMemory = (TextView) viewMemory.getChildAt(1);

        listViewMemory.setItemsCanFocus(false);
        listViewMemory.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listViewMemory.setEmptyView(emptyMemory);
        listViewMemory.setAdapter(adapterMemory);

        //Use the load views for the information tabs:
        informationPagerAdapter = new InformationPagerAdapter();
        informationPager = (ViewPager) findViewById(R.id.informationPager);
        informationPager.setAdapter(informationPagerAdapter);
        informationPager.setOnPageChangeListener(this);
        // A limit of 2 with 3 pages keeps every page instantiated at once. The three pre-inflated
        // views therefore stay attached while the user swipes.
        informationPager.setOffscreenPageLimit(VIEWPAGER_PAGES_COUNT-1);

        //Setup tabs:
        tabHost = (TabHost) findViewById(R.id.tabhost_information);
        tabHost.setup();

        tabWidget = tabHost.getTabWidget();

        // The order of these calls fixes the tab indices 0, 1 and 2, which must match the pager
        // positions in instantiateItem.
        addTab(getString(R.string.mainboard), R.id.tab_information_mainboard_ph);
        addTab(getString(R.string.cpu), R.id.tab_information_cpu_ph);
        addTab(getString(R.string.memory), R.id.tab_information_memory_ph);

        //Adjust tab size according to display size:
        Display display = getWindowManager().getDefaultDisplay();
        // The width is split evenly across the tabs. For example, a 1080-pixel-wide display gives
        // tabs of 360 pixels each.
        int tabWidth = (display.getWidth()/VIEWPAGER_PAGES_COUNT);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Converts 35 dp to pixels. At a density of 3.0 this gives a height of 105 pixels.
        int tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, displayMetrics);

        for (int i = 0; i < VIEWPAGER_PAGES_COUNT; i++) {
            View tab = tabWidget.getChildAt(i);
            tab.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, tabHeight));
            // The click listener reads this index back to select the same position in both the tab
            // host and the pager.
            tab.setTag(i);

            //Inner class to handle tab switch click events:
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects the tab and the pager page together. Swiping is synced the other way
                    // by onPageSelected.
                    Integer tag = (Integer)v.getTag();
                    tabHost.setCurrentTab(tag);
                    informationPager.setCurrentItem(tag);
                }
            });
        }

        // The lists start empty, not null, so a message that arrives before any load falls to the
        // 999 message instead of failing.
        entriesInfo = new ArrayList<InformationInfoEntry>();
        entriesDRAM = new ArrayList<InformationDRAMEntry>();
    }

    @Override
    protected void onDestroy() {
        // Clears the registration only if it still points to this instance. A newer instance that
        // registered itself is left in place.
        if (app._InformationActivity == this) app._InformationActivity = null;
        super.onDestroy();
    }

    //Helper method to add tabs:
    private void addTab(String labelId, int contentId) {
        TabHost tabHost = (TabHost)findViewById(R.id.tabhost_information);
        TabWidget tabWidget = tabHost.getTabWidget();
        // The tab tag is built from the label text, so two tabs with the same label would share a
        // tag.
        TabHost.TabSpec spec = tabHost.newTabSpec("tab"+labelId);

        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_inner, tabWidget, false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(labelId);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        spec.setIndicator(tabIndicator);
        // setContent needs an id inside the tab host. The visible pages themselves are supplied by
        // the ViewPager.
        spec.setContent(contentId);
        tabHost.addTab(spec);
    }

    //Adapter for the information views used by the viewPager:
    private class InformationPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return VIEWPAGER_PAGES_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            LinearLayout v = null;

            switch (position)
            {
                case 0: v = viewMainboard; break;
                case 1: v = viewCPU; break;
                case 2: v = viewMemory; break;
            }
            collection.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Detaches the view without discarding it. If the same position is instantiated again,
            // the same view is added back.
            collection.removeView((LinearLayout)view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public void finishUpdate(View container) {}

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        /**
         * Returning null means the pager keeps no state of its own across recreation.
         */
        @Override
        public Parcelable saveState() { return null; }

        @Override
        public void startUpdate(View container) {}

    }

    private class InformationDRAMEntryAdapter extends BaseAdapter implements View.OnClickListener {

        private List<InformationDRAMEntry> items;

        /**
         * Tag placed on the row-0 DIMM controls so onClick can tell which control was pressed.
         */
        static final int BTN_ID_DIMM_SELECTOR = 0;

        public InformationDRAMEntryAdapter(Context context, List<InformationDRAMEntry> items) {
            this.items = items;
        }

        public int getCount() {
            // Six to match rows 0..5 in getView, or none while there is no DIMM to show.
            return items.isEmpty() ? 0 : 6;
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Every row reads the same entry, the one at currentDimm. The row position only picks
            // which field is shown. Index 0 is valid whenever getCount is non-zero, because the
            // handler resets currentDimm when a reload brings fewer DIMMs.
            InformationDRAMEntry entry = items.get(currentDimm);

            if (entry == null) {
                return null;
            }

            //Always inflate a new view, since the slot row changes view visibilities:
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.information_entry, null);

            TextView label = (TextView)v.findViewById(R.id.label);
            if (label != null) {

                switch (position) {
                    case 0:
                        label.setText(getString(R.string.slot));
                        break;
                    case 1:
                        label.setText(getString(R.string.type));
                        break;
                    case 2:
                        label.setText(getString(R.string.size));
                        break;
                    case 3:
                        label.setText(getString(R.string.manufacturer));
                        break;
                    case 4:
                        label.setText(getString(R.string.partNo));
                        break;
                    case 5:
                        label.setText(getString(R.string.speed));
                        break;
                    default:
                        label.setText(getString(R.string.unknown));
                        break;
                }
            }

            //Do not set the info text field if there is an error:
            if(entry.getIsError() == false){

                TextView info = (TextView)v.findViewById(R.id.info);
                FrameLayout FrameLayout_DIMM = (FrameLayout)v.findViewById(R.id.FrameLayout_DIMM);
                ImageButton ImageButton_DIMM = (ImageButton)v.findViewById(R.id.ImageButton_DIMM);
                TextView TextView_DIMM = (TextView)v.findViewById(R.id.TextView_DIMM);

                if (info != null) {
                    switch (position) {
                        case 0:
                            info.setText("");
                            info.setVisibility(View.GONE);
                            // The slot row hides the plain info text and shows the DIMM frame,
                            // button and text instead. The button opens the DIMM selection dialog
                            // through this adapter's onClick.
                            FrameLayout_DIMM.setVisibility(View.VISIBLE);
                            ImageButton_DIMM.setVisibility(View.VISIBLE);
                            TextView_DIMM.setVisibility(View.VISIBLE);
                            ImageButton_DIMM.setTag(BTN_ID_DIMM_SELECTOR);
                            ImageButton_DIMM.setOnClickListener(this);
                            TextView_DIMM.setTag(BTN_ID_DIMM_SELECTOR);
                            TextView_DIMM.setText(entry.getSlot());
                            break;
                        case 1:
                            info.setText(entry.getType());
                            break;
                        case 2:
                            info.setText(entry.getSize());
                            break;
                        case 3:
                            info.setText(entry.getManufacturer());
                            break;
                        case 4:
                            info.setText(entry.getPartNo());
                            break;
                        case 5:
                            info.setText(entry.getSpeed());
                            break;
                        default:
                            info.setText(getString(R.string.unknown));
                            break;
                    }
                }
            }
            return v;
        }

        public void onClick(View v) {
            // Dispatches on the tag set in getView. Only the DIMM selector is handled.
            switch ((Integer)v.getTag()) {
                case BTN_ID_DIMM_SELECTOR:

                    //Build dialog for selecting a specific DIMM entry:
                    CharSequence[] dimmSelections = new CharSequence[items.size()];

                    for (int i = 0; i < items.size(); i++) {
                        dimmSelections[i] = entriesDRAM.get(i).getSlot();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
                    builder.setTitle(R.string.select_dimm);
                    builder.setItems(dimmSelections, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // For example, picking the second slot sets currentDimm to 1.
                            // notifyDataSetChanged then redraws all six rows from that DIMM's
                            // entry.
                            currentDimm = item;
                            adapterMemory.notifyDataSetChanged();
                        }
                    });

                    //Show dialog:
                    AlertDialog alert = builder.create();
                    alert.show();

                    break;
            }
        }
    }

    private class InformationInfoEntryAdapter extends BaseAdapter {

        private List<InformationInfoEntry> items;

        public InformationInfoEntryAdapter(Context context, List<InformationInfoEntry> items) {
            super();
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            InformationInfoEntry entry = items.get(position);
            // Reuses a recycled row when one is offered. Every field is overwritten below so that
            // no earlier row's text stays behind.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.information_entry, null);
            }

            // A null entry returns the row as it is, including any recycled text.
            if (entry != null) {

                TextView label = (TextView)v.findViewById(R.id.label);
                if (label != null) {
                    label.setText(entry.getLabel());
                }

                //Do not set the info text field if there is an error, and clear a reused row's:
                if(entry.getIsError() == false){
                    TextView info = (TextView)v.findViewById(R.id.info);
                    if (info != null) {
                        info.setText(entry.getInfo());
                    }
                }
                else {
                    TextView info = (TextView)v.findViewById(R.id.info);
                    if (info != null) {
                        info.setText("");
                    }
                }
            }
            return v;
        }
    }

    private void updateEmptyFields(String message) {

        // The message appears only where a list has no adapter or no rows. A tab already showing
        // data keeps it.
        emptyMainboard.setText(message);
        emptyCPU.setText(message);
        emptyMemory.setText(message);
    }

    public void loadEntries() {
        try {
            // A new ConnectionManager is made on each call, with this activity's handler passed
            // in.
            ConnectionManager connectionManager = new ConnectionManager(context, InformationActivity.this, handler);
            InformationHandler informationHandler = (InformationHandler) connectionManager.loadData("");

            // The lists are assigned before message 0 is posted, so the handler builds its
            // adapters from the new data. A null result changes nothing here.
            if(informationHandler != null){
                entriesInfo = informationHandler.getInfoEntries();
                entriesDRAM = informationHandler.getDRAMEntries();
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, including a result that fails the cast. The
            // earlier lists and views stay as they were.
            Log.e("MSI Command Center", CLASSTAG, e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageSelected(int position) {
        // Keeps the tab row in step with swipes. Tab clicks drive the pager through the listeners
        // set in onCreate.
        tabHost.setCurrentTab(position);
    }
}
