/*
 * Hosts the app's tabs and runs a background polling loop that keeps the selected tab's data fresh
 * and checks whether the remote host answers. onCreate reads the screen size and builds six tabs
 * whose contents are activities embedded through a LocalActivityManager. It then records the
 * active tab in the shared application object on each tab change and starts the loop. The loop
 * reads Running_Tab and the tab references from that shared object and calls loadEntries on the
 * matching tab. It posts probe failures to a Handler, which shows toasts on the UI thread.
 * Lifecycle callbacks pause the loop while the activity is stopped and end it on destroy or exit.
 */
package com.telvevel.commandcenter;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.commandcenter.information.InformationActivity;
import com.telvevel.commandcenter.keyboardmouse.KeyboardMouseActivity;
import com.telvevel.commandcenter.monitor.MonitorActivity;
import com.telvevel.commandcenter.overclock.OverclockActivity;
import com.telvevel.commandcenter.remote.RemoteControlActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CommandCenterActivity extends TabActivity {	

	
	/**
	 * Message codes posted by the polling loop to handler; handler has no case for Connect_Stable,
	 * so that message has no effect.
	 */
	public final static int Connect_Stable  = 1;
	public final static int Connect_UnStable = 2;  
	public final static int Connect_Timeout = 3; 

	/**
	 * Sleep between loop passes in milliseconds; the probe timeouts are derived from it.
	 */
	private static int Refresh_Rate = 1000;		// 1 Second
	
	private TabHost tabHost;		
	private CommandCenter app;
	private int TabsItem_Width = 0;
	/**
	 * Counts only active loop passes, meaning the activity is not stopped and some tab is running,
	 * so the modulo schedules below run in steps of about one second of active polling.
	 */
	private int Time_Counts = 0;
	/**
	 * volatile so that the loop thread sees the flag when the UI thread writes it on exit or
	 * destroy.
	 */
	private volatile boolean APP_Running = true;
	private boolean Sleep_Mode = false;
	private int DefaultLayoutWidth;
	private int DefaultLayoutHeight; 
	private Thread Thread_AutoUpdate;
	private LocalActivityManager lam;
	/*----------------------------------------------------------------------------------------------------*/
	private final Handler handler = new Handler(){	
		@Override
		public void handleMessage(Message msg) {
		       switch (msg.what) {
		           case Connect_UnStable:
			            	   // Once a timeout toast has reported the host as unreachable,
			            	   // unstable toasts stay quiet until a successful keyboard/mouse
			            	   // probe clears the flag.
			            	   if (!app.Connect_ErrorMessage)
			            	   {
								   Toast toast = Toast.makeText(CommandCenterActivity.this.getApplicationContext(),									            			  
										   							getResources().getString(R.string.connect_unstable), 
										   							Toast.LENGTH_SHORT);
								   
								   if (app.Running_Tab == app.Running_Tab_KBMouse)
								   {
									   // On the keyboard/mouse tab, the toast goes 25 px above the
									   // stored display height when one is known; otherwise it
									   // uses the shared offset of three quarters of the screen
									   // height.
									   if (app.DisplayHeight > 0)
										   toast.setGravity(Gravity.TOP, 0, app.DisplayHeight - 25);								
									   else
										   toast.setGravity(Gravity.TOP, 0, app.Toast_Position_Y);
								   }
								   else
									   toast.setGravity(Gravity.TOP, 0, app.Toast_Position_Y);
								   toast.show();
			            	   }
			                break;	
			           case Connect_Timeout:			        	   			        	   		        	   
			        	   		// Set before the toast so that later unstable messages are
			        	   		// suppressed.
			        	   		app.Connect_ErrorMessage = true;
			        	   		Toast toast = Toast.makeText(CommandCenterActivity.this.getApplicationContext(), 
				            			  						getResources().getString(R.string.Error_RemoteServer) + " (2)", 
				            			  						Toast.LENGTH_SHORT);
				            											if (app.DisplayHeight > 0)
				            												toast.setGravity(Gravity.TOP, 0, app.DisplayHeight - 25);								
				            											else
				            												toast.setGravity(Gravity.TOP, 0, app.Toast_Position_Y);
			        	   		toast.show();
			                break;
		       }
		   }
	};

	/*----------------------------------------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    app = (CommandCenter) getApplicationContext();
	    // Must run before anything reads preferences, including the polling loop's calls to
	    // getBaseURL.
	    app.init();
	    
	    setContentView(R.layout.main);
	    InputMethodManager IMM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (IMM != null) IMM.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
	    
	    final ImageView ImageView_Title_Logo = (ImageView) findViewById(R.id.ImageView_Title_Logo);
	    ViewTreeObserver TreeObserver = ImageView_Title_Logo.getViewTreeObserver();
	    TreeObserver.addOnPreDrawListener(new OnPreDrawListener() {  

			@SuppressWarnings("deprecation")
			@Override  
	        public boolean onPreDraw() {  
	        	// Runs on every pre-draw pass and keeps the shared logo height current; returning
	        	// true lets the drawing go ahead.
	        	app.Title_Logo_Height = ImageView_Title_Logo.getMeasuredHeight();
	            return true;  
	        }  
	    });  
	    /*----------------------------------------------------------------------------------------------------*/
	    DisplayMetrics DM = new DisplayMetrics();	
	    getWindowManager().getDefaultDisplay().getMetrics(DM);
	    
	    DefaultLayoutWidth = DM.widthPixels;
	    DefaultLayoutHeight = DM.heightPixels; 
	    // For an 800 px tall screen, this puts toasts at y = 600.
	    app.Toast_Position_Y = (int)(DefaultLayoutHeight * 0.75f);	    
	    /*----------------------------------------------------------------------------------------------------*/
	    tabHost = (TabHost) findViewById(android.R.id.tabhost);

	    // The tab contents are activities, so TabHost needs this manager; it is created with this
	    // activity and destroyed in onDestroy.
	    lam = new LocalActivityManager(this, false);
	    lam.dispatchCreate(savedInstanceState);
	    tabHost.setup(lam);

	    addTab(getString(R.string.overclocking), R.drawable.ic_tab_overclock_selector, OverclockActivity.class);
	    addTab(getString(R.string.monitor), R.drawable.ic_tab_monitor_selector, MonitorActivity.class);
	    addTab(getString(R.string.remote_control), R.drawable.ic_tab_remote_selector, RemoteControlActivity.class);
	    addTab(getString(R.string.information), R.drawable.ic_tab_info_selector, InformationActivity.class);
	    addTab(getString(R.string.kbmouse), R.drawable.ic_tab_kbmouse_selector, KeyboardMouseActivity.class);	    
	    addTab(getString(R.string.settings), R.drawable.ic_tab_settings_selector, SettingsActivity.class);
	         	    
	    int TabChildCounts = tabHost.getTabWidget().getChildCount();
	    
		// TabsItem_Width is the icon width of the last tab added. If six icons fit with room to
		// spare, the tabs share the screen width equally: on a 720 px screen with 48 px icons, 288
		// < 720, so each tab becomes 120 px wide.
		if ((TabsItem_Width != 0) && ((TabsItem_Width * TabChildCounts) < DefaultLayoutWidth) ) 
		{
			for (int i=0;i<TabChildCounts;i++)  
				tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = DefaultLayoutWidth / TabChildCounts;  
		} 
		/*----------------------------------------------------------------------------------------------------*/
	    tabHost.setOnTabChangedListener(new OnTabChangeListener() {
	        public void onTabChanged(String tabId) {
	        	app.ShowLaunchCommandCenterDialog = false;
	        	
	        	// Tab ids are "tab" plus the label text, so these branches match only when the
	        	// label strings hold exactly these texts; any other id falls through to
	        	// Running_Tab_None and the loop idles. The tabs that fetch data also show the
	        	// retrieving dialog here.
	        	if (tabId.equals("tabOverclocking")){
	        		app.Running_Tab = app.Running_Tab_Ocov;
	        		app.ShowMessage(CommandCenterActivity.this, getResources().getString(R.string.retreiving_data)); 	        		
	        	}else if (tabId.equals("tabMonitor")){
	        		app.Running_Tab = app.Running_Tab_Monitor;
	        		app.ShowMessage(CommandCenterActivity.this, getResources().getString(R.string.retreiving_data)); 
	        	}else if (tabId.equals("tabRemote Control")){
	        		app.Running_Tab = app.Running_Tab_Remote;
	        	}else if (tabId.equals("tabInformation")){
	        		app.Running_Tab = app.Running_Tab_Information;
	        		app.ShowMessage(CommandCenterActivity.this, getResources().getString(R.string.retreiving_data)); 
	        	}else if (tabId.equals("tabKeyboard/Mouse")){
	        		app.Running_Tab = app.Running_Tab_KBMouse;
	        	}else if (tabId.equals("tabSettings")){
	        		app.Running_Tab = app.Running_Tab_Setting;
	        	}else{
	        		app.Running_Tab = app.Running_Tab_None;
	        	}
	        }
	    });
	    /*----------------------------------------------------------------------------------------------------*/
	    AutoUpdate();
	    
		/*----------------------------------------------------------------------------------------------------*/
	    // Start with the overclocking tab marked as running
	    app.Running_Tab = app.Running_Tab_Ocov;
	    /*----------------------------------------------------------------------------------------------------*/	    
	}
	/*----------------------------------------------------------------------------------------------------*/
	private void AutoUpdate()
	{
		Thread_AutoUpdate = new Thread(new Runnable() {
			@Override
			public void run() {				
				// Kept across loop passes: tabs without their own value reuse the last one
				int PingTimeout = 0;
				while (APP_Running) 
				{
					// 3000 is a multiple of 15, so resetting to 0 keeps both the every-fifth and
					// the every-third schedules in step.
					if (Time_Counts >= 3000)			 							
			        	Time_Counts = 0;

					if (!Sleep_Mode && (app.Running_Tab !=  app.Running_Tab_None))
					{						
						// Every fifth active pass probes the host's detect path. Passes 0, 5 and
						// 10 probe, pass 3 only reloads, and pass 15 does both.
						if ((Time_Counts % 5) == 0)
						{							
							if (app.isNetworkAvailable())
							{
								try {					
					                URL url = new URL(app.getBaseURL() + "/detect");
					                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					                
					                // The overclock and monitor tabs allow 200 ms and the
					                // keyboard/mouse tab 40 ms; other tabs keep the previous
					                // value.
					                if ((app.Running_Tab == app.Running_Tab_Ocov) || (app.Running_Tab == app.Running_Tab_Monitor))
					                	PingTimeout = Refresh_Rate / 5;					                
									else if (app.Running_Tab == app.Running_Tab_KBMouse)
										PingTimeout = Refresh_Rate / 25;
					                
					                // PingTimeout stays 0 until a tab that sets it has been
					                // probed, and HttpURLConnection treats 0 as waiting with no
					                // limit.
					                conn.setConnectTimeout(PingTimeout);
					                conn.setReadTimeout(PingTimeout);
					            	// Opening the stream performs the request, and any failure,
					            	// including a timeout, posts the unstable code.
					            	conn.getInputStream().close();			            	
					            	handler.sendEmptyMessage(Connect_Stable);
								} catch (MalformedURLException e) { handler.sendEmptyMessage(Connect_UnStable); 
								} catch (IOException e) { handler.sendEmptyMessage(Connect_UnStable); }							
							}
						}
				       
						// The remote tab reloads on every active pass; all other tabs reload only
						// on every third pass.
						if ((app.Running_Tab == app.Running_Tab_Remote) && (app._RemoteControlActivity != null ))							
							app._RemoteControlActivity.loadEntries();
						else
						{
					        if (((Time_Counts % 3) == 0))
					        {	
								// The overclock tab is not reloaded while WaitLaunch or WaitApply
								// is set.
								if ((app.Running_Tab == app.Running_Tab_Ocov) && (app._OverclockActivity != null ) && !app.WaitLaunch && !app.WaitApply)
									app._OverclockActivity.loadEntries();
								else if ((app.Running_Tab == app.Running_Tab_Monitor) && (app._MonitorActivity != null ))
									app._MonitorActivity.loadEntries();
								else if ((app.Running_Tab == app.Running_Tab_Information) && (app._InformationActivity != null ))
								{
									// Keeps loading until the information tab is flagged as
									// loaded, then only hides the progress dialog on later passes.
									if (!app.Load_Information_Status)
										app._InformationActivity.loadEntries();
									else
										app.DismissMessages();
								}
								else if (app.Running_Tab == app.Running_Tab_KBMouse)
								{				
									if (app.isNetworkAvailable())
									{
										try {					
							                URL url = new URL(app.getBaseURL() + "/detect");
							                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							                
							                // 3000 ms, much longer than the 40 ms fast probe
							                // above. Only a failure of this probe shows the
							                // timeout toast, and a success clears the error flag.
							                int Timeout_Limit = Refresh_Rate * 3;
							                
							                conn.setConnectTimeout(Timeout_Limit);
							                conn.setReadTimeout(Timeout_Limit);
							            	conn.getInputStream().close();
							            	
							            	app.Connect_ErrorMessage = false;
										} catch (MalformedURLException e) { handler.sendEmptyMessage(Connect_Timeout); 
										} catch (IOException e) { handler.sendEmptyMessage(Connect_Timeout); }							
									}
								}
					        }
						}
				        
				        Time_Counts++;
				        
					}
					
			        try {
						// The sleep also runs while stopped or with no tab, so the loop wakes
						// about once a second to recheck its flags.
						Thread.sleep(Refresh_Rate);
				        
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
			}				
		});
		Thread_AutoUpdate.start();
	}
	/*----------------------------------------------------------------------------------------------------*/
	private void addTab(String labelId, int drawableId, Class<?> c)  
	{
		  Intent intent = new Intent(this, c); 

		  // The tab id is built from the label text, which the tab change listener compares
		  // against.
		  TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);
		  
		  // Inflated without attaching, so that the indicator can be handed to the spec, which
		  // places it in the tab widget.
		  View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		  TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		  title.setText(labelId);
		  ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		  icon.setImageResource(drawableId);
		  
		  // Overwritten on each call, so after all the tabs are added it holds the intrinsic width
		  // of the last icon.
		  TabsItem_Width = icon.getDrawable().getIntrinsicWidth();
		  		  
		  spec.setIndicator(tabIndicator);
		  spec.setContent(intent);
		  tabHost.addTab(spec);
	}			
	/*----------------------------------------------------------------------------------------------------*/
	@Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
		boolean ret = true;
	    // Only the release of Back is intercepted and consumed; the press of Back and all other
	    // keys go to the default dispatch.
	    if (event.getAction() == KeyEvent.ACTION_UP &&  event.getKeyCode() ==  KeyEvent.KEYCODE_BACK )
	    {
			   AlertDialog.Builder builder = new AlertDialog.Builder(this);
			   builder.setMessage(R.string.leaveapp);
			   builder.setCancelable(true);
			   builder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Stops the polling loop, then ends the whole process rather than only
					   // finishing the activity.
					   APP_Running = false;					   
					   android.os.Process.killProcess(android.os.Process.myPid());
					   System.exit(0);
			         }});
			   builder.setNegativeButton("NO", new DialogInterface.OnClickListener(){
			       public void onClick(DialogInterface dialog, int id) {	
			       }});
			   
			   AlertDialog alert = builder.create();
			   alert.show();
	    }
	    else ret = super.dispatchKeyEvent(event);
	    return ret;
    }
	/*----------------------------------------------------------------------------------------------------*/
    @Override
    protected void onStop()
    {
    	// While the activity is stopped, the loop keeps sleeping and waking but skips all probes
    	// and loads.
    	Sleep_Mode = true;
        super.onStop();
    }
	/*----------------------------------------------------------------------------------------------------*/
    @Override
    protected void onStart()
    {
    	Sleep_Mode = false;
     	super.onStart();
    }
	/*----------------------------------------------------------------------------------------------------*/
    @Override
    protected void onDestroy()
    {
    	// The loop exits after its current sleep, and dispatchDestroy passes the isFinishing state
    	// on to the embedded tab activities.
    	APP_Running = false;
    	lam.dispatchDestroy(isFinishing());
        super.onDestroy();
    }
	/*----------------------------------------------------------------------------------------------------*/
}
