/*
 * Holds application-wide state shared by the tab host activity and the per-tab activities. That
 * state covers the flags the polling loop reads, references to the live tab activities, screen
 * measurements for placing toasts, and connection settings from the default shared preferences.
 * init must run before any getter that reads preferences, because sp stays null until then. It
 * also owns one progress dialog, which ShowMessage replaces and DismissMessages hides.
 */
package com.telvevel.commandcenter;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Window;

import com.telvevel.commandcenter.information.InformationActivity;
import com.telvevel.commandcenter.monitor.MonitorActivity;
import com.telvevel.commandcenter.overclock.OverclockActivity;
import com.telvevel.commandcenter.remote.RemoteControlActivity;

public class CommandCenter extends Application{
	
	/**
	 * Milliseconds; 1000 ms is one polling interval.
	 */
	public final int Refresh_Rate = 1000;					// 1 Second
	public final int Timeout_Rate = 3000;					// 3 Second
	public boolean RunStatus = true;
	/**
	 * Once this is true, the polling loop stops reloading the information tab and only dismisses
	 * the progress dialog on each pass.
	 */
	public boolean Load_Information_Status;
	public boolean OnRefresh;
	public boolean ShowLaunchCommandCenterDialog = false;
	public boolean WaitLaunch = false;
	/**
	 * While either WaitLaunch or WaitApply is true, the polling loop does not reload the overclock
	 * tab.
	 */
	public boolean WaitApply = false;
	
	private SharedPreferences sp = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The polling loop calls loadEntries on whichever of these references matches Running_Tab and
	 * is non-null.
	 */
	public OverclockActivity _OverclockActivity = null;
	public MonitorActivity _MonitorActivity = null;
	public RemoteControlActivity _RemoteControlActivity = null;
	public InformationActivity _InformationActivity = null;
	public int Title_Logo_Height;
	
	/**
	 * Holds one of the Running_Tab_ constants below; Running_Tab_None makes the polling loop idle.
	 */
	public int Running_Tab = 0;
	public final int Running_Tab_None = 0;
	public final int Running_Tab_Ocov = 1;
	public final int Running_Tab_Monitor = 2;
	public final int Running_Tab_Remote = 3;
	public final int Running_Tab_KBMouse = 4;
	public final int Running_Tab_Information = 5;
	public final int Running_Tab_Setting = 6;
	
	public int DisplayHeight = 0;
	/**
	 * Set after a failed keyboard/mouse reachability probe and cleared after a successful one;
	 * while it is true, the connection-unstable toasts are suppressed.
	 */
	public boolean Connect_ErrorMessage;
	/**
	 * Vertical toast offset in pixels, which the tab host sets to three quarters of the screen
	 * height.
	 */
	public int Toast_Position_Y = 0;
	/*----------------------------------------------------------------------------------------------------*/
	public CommandCenter(){
		Connect_ErrorMessage = false;
		Load_Information_Status = false;
		OnRefresh = false;
	}
	/*----------------------------------------------------------------------------------------------------*/
	public void init() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
	}
	/*----------------------------------------------------------------------------------------------------*/
	public String getUsername() {
		return "MSICommandCenter";
	}
	/*----------------------------------------------------------------------------------------------------*/
	public String getPassword() {
		// This default is returned when no key has been saved in settings.
		return sp.getString("hostKey", "YOUR_HOST_KEY");
	}
	/*----------------------------------------------------------------------------------------------------*/
	public String getBaseURL() {
		return "http://" + sp.getString("hostAddress", "192.168.1.2:81");
	}
	/*----------------------------------------------------------------------------------------------------*/
	public String GetConnectIP() {
		String HostAddress = sp.getString("hostAddress", "192.168.1.2:81");
		String IP = "127.0.0.1";
		// Everything before the first colon is taken as the host, so "pc:81" gives "pc". Without a
		// colon, the loopback address is returned instead of the stored value.
		if (HostAddress.indexOf(":") > -1)
			IP = HostAddress.substring(0, HostAddress.indexOf(":"));
		return IP;
	}
    /*----------------------------------------------------------------------------------------------------*/
    public boolean isNetworkAvailable()
    {
        // Returns true as soon as any network reports the CONNECTED state; a missing service or a
        // null list gives false.
        ConnectivityManager conted_service = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE); 
        if (conted_service != null)
        {
        	NetworkInfo[] info = conted_service.getAllNetworkInfo(); 
            if (info != null) 
            { 
                for (int i = 0; i < info.length; i++) 
                { 
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) 
                    { 
                        return true; 
                    } 
                } 
            } 
        } 
        return false; 
    } 
    /*----------------------------------------------------------------------------------------------------*/
	public String getSimpleMessageFromXML(String xml) {
		String startTag = "<message>";
		String endTag = "</message>";
		int start = xml.indexOf(startTag);
		int end = xml.indexOf(endTag);
		// Takes the text between the first opening message tag and the first closing one, so
		// "<r><message>OK</message></r>" gives "OK". If either tag is absent, the input comes back
		// unchanged.
		if (start >= 0 && end >= 0) {
			start = start + startTag.length();
			String text = xml.substring(start, end);
			return text;
		}
		return xml;
	}
	/*----------------------------------------------------------------------------------------------------*/
	public void ShowMessage(Context context,String Messages) {
		   // Any dialog already showing is dismissed first, so only one tracked dialog exists at a
		   // time. An empty message or a null context therefore acts as a plain dismiss.
		   if ((progressDialog != null) && (progressDialog.isShowing()))
			   progressDialog.dismiss();

		   if (!Messages.equals("") && (context != null))
		   {
			   progressDialog = new ProgressDialog(context);
			   progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			   progressDialog.setMessage(Messages);
			   // The user cannot cancel the dialog, so it stays until DismissMessages or the next
			   // ShowMessage call closes it.
			   progressDialog.setCancelable(false);
			   progressDialog.setIndeterminate(true);
			   progressDialog.show();							   
		   }
	}
	/*----------------------------------------------------------------------------------------------------*/
	public void DismissMessages()
	{
	   if ((progressDialog != null) && (progressDialog.isShowing()))
		   progressDialog.dismiss();
	}
	/*----------------------------------------------------------------------------------------------------*/
}
