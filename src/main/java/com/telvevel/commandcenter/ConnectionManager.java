/*
 * Fetches XML from a host over HTTP for whichever tab the app is on, parses it with a SAX handler
 * chosen for that tab, and reports results to the UI as Message codes through the supplied
 * Handler. loadData builds the endpoint from app.Running_Tab and reads the whole body into a
 * string. It then either returns the filled handler or sends a status message. On failure it maps
 * the HTTP status to a code. A 503 can post a dialog offering to launch the host program, and its
 * YES button runs a background request to /startcchost. CenterType is filled from error bodies in
 * loadData and read later when the dialog text is chosen.
 */
package com.telvevel.commandcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvevel.commandcenter.information.InformationHandler;
import com.telvevel.commandcenter.keyboardmouse.KeyboardMouseHandler;
import com.telvevel.commandcenter.monitor.MonitorHandler;
import com.telvevel.commandcenter.overclock.OverclockHandler;
import com.telvevel.commandcenter.remote.RemoteControlHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ConnectionManager {
	private final Context context;
	private final Activity activity;
	private final Handler handler;
	private final CommandCenter app;
	/**
	 * Holds "controlcenter" or "commandcenter" once an error body mentions either word; otherwise
	 * it keeps its earlier value, starting at "UnKnow".
	 */
	private String CenterType = "UnKnow";
	/**
	 * Values sent as msg.what: 1-4 are connection-level outcomes, 17-22 are HTTP status outcomes,
	 * and 33 and up tag bundle-carrying messages.
	 */
	public static final int NoNetwork = 1;
	public static final int UnKnowError = 2;
	public static final int Url_Null = 3;
	public static final int Connect_Timeout = 4;
	public static final int ResponseCode_UnKnow = 17;
	public static final int ResponseCode_Error = 18;
	public static final int ResponseCode_Forbidden = 19;
	public static final int ResponseCode_Not_Found = 20;
	public static final int ResponseCode_Internal_Server_Error = 21;
	public static final int ResponseCode_Service_Unavailable = 22;
	public static final int Apply_Finish = 33;
	public static final int BUNDLE_MESSAGE_SIMPLE_RESPONSE = 49;
	public static final int BUNDLE_MESSAGE_FORCE_REFRESH = 50;
	public static final int BUNDLE_MESSAGE_INFORMATION_REFRESH = 51;
	/**
	 * Id passed to activity.removeDialog by both launch-dialog buttons.
	 */
	private static final int DIALOG_LAUNCH_COMMANDCENTER = 0;
	
	public ConnectionManager(Context context, Activity activity, Handler handler) {
		this.context = context;
		this.activity = activity;
		this.handler = handler;
		// The application object must be a CommandCenter, or this cast throws ClassCastException.
		app = (CommandCenter)context.getApplicationContext();
	}	

	/**
	 * Blocks the calling thread for the whole request. Returns the handler that consumed the XML
	 * for the Ocov, Monitor, KBMouse and Information tabs. Returns null for the Remote tab, when
	 * there is no network or URL, and on any failure, with the outcome reported through handler
	 * instead.
	 */
	public DefaultHandler loadData(String Command) {
		DefaultHandler resultHandler = null;
		
		// With no network only NoNetwork is sent; Connect_ErrorMessage is left unchanged.
		if (!app.isNetworkAvailable()) {
			Message msg = new Message();
			msg.what = NoNetwork;
			handler.sendMessage(msg);
		}
		else {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			try {
				URL url = null;
				// The default Authenticator is process-wide and is replaced on every call, so
				// HttpURLConnection answers auth challenges with the current password.
				Authenticator.setDefault(new RequestAuthenticator(app.getPassword()));
				if (app.Running_Tab == app.Running_Tab_Ocov) {
					url = new URL (app.getBaseURL() + "/ocov");
				}
				else if (app.Running_Tab == app.Running_Tab_Monitor) {
					url = new URL (app.getBaseURL() + "/monitor");
				}
				else if (app.Running_Tab == app.Running_Tab_Information) {
					url = new URL (app.getBaseURL() + "/allinfo");
				}
				else if (app.Running_Tab == app.Running_Tab_KBMouse || app.Running_Tab == app.Running_Tab_Remote) {
					// Command is only used for these two tabs and is form-encoded as one path
					// segment, so "a b" becomes "/a+b".
					url = new URL(app.getBaseURL() + "/" + URLEncoder.encode(Command, "UTF-8"));
				}
				
				// url stays null when Running_Tab matches none of the tabs above.
				if (url == null) {
					Message msg = new Message();
					msg.what = Url_Null;
					handler.sendMessage(msg);
				}
				else {
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			        // The same limit applies to connecting and reading; expiry of either raises
			        // SocketTimeoutException, which the catch below maps to Connect_Timeout.
			        conn.setConnectTimeout(app.Timeout_Rate);
			        conn.setReadTimeout(app.Timeout_Rate);
			        
			        try {
			        	/* Get a SAXParser from the SAXPArserFactory. */
				        SAXParser sp = spf.newSAXParser();
	
						/* Get the XMLReader of the SAXParser we created. */
				        XMLReader xr = sp.getXMLReader();
				        
				        /* Do not resolve external entities from the received XML. */
				        try {
				        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				        } catch (SAXException e) {
				        	// The parser does not support these features
				        }

						/* Read the xml-data from our URL. */
				        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				        String InputTemp;
				        String InputString = "";
				        // readLine drops line terminators, so lines are joined with no separator
				        // before parsing.
				        while ((InputTemp = bufferedreader.readLine()) != null) {
				        	InputString += InputTemp;
				        }
				        bufferedreader.close();
				        int TotalLen = InputString.length();
				        // Logs in 1000-character chunks: for 2500 characters the loop logs 0-1000
				        // and 1000-2000, then the line after logs 2000-2500. For exactly 2000
				        // characters that last chunk is empty.
				        for (int i = 0; i < TotalLen / 1000; i++) {
				        	Log.d("DebugMode", "InputTemp >> " + InputString.substring(i * 1000, (i * 1000 + 1000)));
				        }
				        Log.d("DebugMode", "InputTemp >> " + InputString.substring(TotalLen / 1000 * 1000, TotalLen));
				        
						/* Create a new ContentHandler and apply it to the XML-Reader*/
				        if (app.Running_Tab == app.Running_Tab_Ocov) {
				        	resultHandler = new OverclockHandler(context);
				        	xr.setContentHandler(resultHandler);
						}
						else if (app.Running_Tab == app.Running_Tab_Monitor) {
							resultHandler = new MonitorHandler(context);
				        	xr.setContentHandler(resultHandler);
						}
						else if (app.Running_Tab == app.Running_Tab_KBMouse) {
							resultHandler = new KeyboardMouseHandler(context);
				        	xr.setContentHandler(resultHandler);
						}
						else if (app.Running_Tab == app.Running_Tab_Remote) {
							// The remote control result is sent as a message, not returned
				        	xr.setContentHandler(new RemoteControlHandler(context));
						}
						else if (app.Running_Tab == app.Running_Tab_Information) {
							resultHandler = new InformationHandler(context);
				        	xr.setContentHandler(resultHandler);
						}
				        
				        /* Parse the xml-data from our URL. */
				        xr.parse(new InputSource(new StringReader(InputString)));
				        
				        // Cleared only after parsing completes without an exception.
				        app.Connect_ErrorMessage = false;
				        
				        // The raw XML goes out with what left at 0, since the remote tab keeps no
				        // result handler.
				        if (app.Running_Tab == app.Running_Tab_Remote) {
				        	Message msg = new Message();
				        	Bundle bundle = new Bundle();
				        	bundle.putString("PackageContent", InputString);
				        	msg.setData(bundle);
							handler.sendMessage(msg);
						}
				        	
					} catch (Exception e) {
						/**
						 * Display any Error to the GUI.
						 */
						resultHandler = null;
						app.Connect_ErrorMessage = true;
						Message msg = new Message();
						// Timeouts are detected by matching the exception's text, whether they
						// came from connect or read.
						if (e.toString().contains("java.net.SocketTimeoutException")) {
							msg.what = Connect_Timeout;
						}
						else {
							String ErrorString = "";
							// getErrorStream gives null when the server sent no error body,
							// leaving ErrorString empty.
							InputStream errorStream = conn.getErrorStream();
							if (errorStream != null) {
								BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(errorStream));
						        String ErrorTemp;
						        while ((ErrorTemp = bufferedreader.readLine()) != null) {
						        	ErrorString += ErrorTemp;
						        }
						        bufferedreader.close();
							}
					        if (ErrorString.toLowerCase().contains("controlcenter")) {
					        	CenterType = "controlcenter";
					        }
					        else if (ErrorString.toLowerCase().contains("commandcenter")) {
					        	CenterType = "commandcenter";
					        }
					        // getResponseCode gives -1 for a response that is not valid HTTP. If
					        // it throws instead, the exception leaves this catch, finally still
					        // disconnects, and the outer catch reports Connect_Timeout.
					        if (conn.getResponseCode() < 0) {
					        	msg.what = ResponseCode_Error;	
					        }
					        else {
					        	switch (conn.getResponseCode()) {
				    			case 403:
				    				msg.what = ResponseCode_Forbidden;
				    				break;
				    			case 404:
				    				msg.what = ResponseCode_Not_Found;
				    				break;
				    			case 500:
				    				msg.what = ResponseCode_Internal_Server_Error;
				    				break;
				    			case 503:
				    				msg.what = ResponseCode_Service_Unavailable;
				    				// The launch prompt is skipped on the KBMouse and Remote tabs
				    				// unless a refresh is in progress; in that case only
				    				// Service_Unavailable is sent.
				    				if (!app.OnRefresh && app.Running_Tab != app.Running_Tab_Ocov && app.Running_Tab != app.Running_Tab_Monitor && app.Running_Tab != app.Running_Tab_Information) break;
								    Runnable r = new Runnable() {
								    	public void run() {
								    		Dialog dialog = promptLaunchCommandCenter();
									    	if (dialog != null) {
									    		// OnRefresh is cleared only when a dialog was
									    		// actually built.
									    		app.OnRefresh = false;
									    		dialog.show();
									    	}
								    	}
								    };
								    // Posted so the dialog is built on the handler's thread. It is
								    // queued before the message sent below.
								    handler.post(r);
				    				break;
				    			default:
				    				msg.what = ResponseCode_UnKnow;
				    				break;
					        	}
					        }
						}
						
						handler.sendMessage(msg);
					} finally {
						conn.disconnect();
					}
				}
			}
			catch (Exception e) {
				// Any exception outside the inner try is reported as Connect_Timeout whatever its
				// cause. This includes a bad URL, a failed openConnection or a failure inside the
				// inner catch.
				app.Connect_ErrorMessage = true;
				Message msg = new Message();
				msg.what = Connect_Timeout;
				handler.sendMessage(msg);
			}
		}
		return resultHandler;
	}
	
	/**
	 * Returns null once ShowLaunchCommandCenterDialog is true. Nothing in this class sets it back
	 * to false, so only the first call builds a dialog.
	 */
	protected Dialog promptLaunchCommandCenter() {
		Dialog dialog = null;
		if (!app.ShowLaunchCommandCenterDialog) {
			app.ShowLaunchCommandCenterDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// If CenterType is still "UnKnow", no message is set and the dialog shows only its
			// buttons.
			if (CenterType.toLowerCase().equals("controlcenter")) {
				builder.setMessage(R.string.confirmation_launch_controlcenter);
			}
			else if (CenterType.toLowerCase().equals("commandcenter")) {
				builder.setMessage(R.string.confirmation_launch_commandcenter);
			}
			builder.setCancelable(false);
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   activity.removeDialog(DIALOG_LAUNCH_COMMANDCENTER);
		        	   launchCommandCenter();
		           }
		       });
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   activity.removeDialog(DIALOG_LAUNCH_COMMANDCENTER);
		        	   Message msg = new Message();
		        	   // Declining sends a simple response carrying the not-running text instead
		        	   // of launching.
		        	   msg.what = BUNDLE_MESSAGE_SIMPLE_RESPONSE;
		        	   Bundle bundle = new Bundle();
		     		   bundle.putString("PackageContent", context.getResources().getString(R.string.commandcenter_not_running));
		     		   msg.setData(bundle);
		     		   handler.sendMessage(msg);
		           }
		       });
			dialog = builder.create();
		}
		return dialog;
	}
	
	private void launchCommandCenter() {
		// WaitLaunch stays true from here until the worker thread finishes the request.
		app.WaitLaunch = true;
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(context.getResources().getString(R.string.launching_commandcenter));
		progressDialog.show();
		new Thread() {
			public void run() {
				String response = LaunchOnHostPC();
				if (progressDialog != null) {
		    		progressDialog.dismiss();
		    	}
				app.WaitLaunch = false;
				
				// A non-empty result triggers a forced refresh carrying the text. A null or empty
				// one sends an empty message with what 0.
				if (response != null && !response.equals("")) {
					Message msg = new Message();
					msg.what = BUNDLE_MESSAGE_FORCE_REFRESH;
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
				else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
		
	}
	
	/**
	 * Uses HttpClient with explicit username/password credentials for any host and port, not the
	 * Authenticator set in loadData. Connect and read limits are each 1000 ms.
	 */
	private String LaunchOnHostPC() {
		String Message = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 1000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
	    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
	    new UsernamePasswordCredentials(app.getUsername(), app.getPassword()));
		HttpGet httpget = new HttpGet(app.getBaseURL() + "/startcchost");

		// Execute HTTP Get Request
		try {
		    HttpResponse response = httpclient.execute(httpget);
		    int result = response.getStatusLine().getStatusCode();
		    if (result == HttpStatus.SC_OK) {
		    	// Waits 10 seconds after a 200 before reading the body, which keeps the worker
		    	// thread and the progress dialog busy for that time.
		    	Thread.sleep(10000);
		    	try {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuffer sb = new StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
					in.close();
					// Body lines are rejoined with the platform line separator and reduced to a
					// message by getSimpleMessageFromXML. Any read or parse failure yields an
					// empty string.
					Message = app.getSimpleMessageFromXML(sb.toString());
				} catch (Exception e) {
					// Error
					Message = "";
				}
		    }
		    else {
		    	// For any non-200 status the server's reason phrase becomes the result, so
		    	// launchCommandCenter treats it as a response to show.
		    	Message = response.getStatusLine().getReasonPhrase();
		    }
		} catch (ClientProtocolException e) {
			// getMessage can be null, which launchCommandCenter handles like an empty result.
			Message = e.getMessage();
		} catch (IOException e) {
			Message = e.getMessage();
		} catch (Exception e) {
			Message = e.getMessage();
		}
		// Runs on every path, because every exception from the request is caught above.
		httpclient.getConnectionManager().shutdown();
		return Message;
	}
}
