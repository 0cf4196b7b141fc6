/*
 * Shows a two-page remote control screen where a ViewPager and a TabHost stay in step: tapping a
 * tab moves the pager, and swiping the pager selects the tab. SendCommand takes a view whose tag
 * holds the command. Shutdown, reboot and CLEARCMOS first show a confirmation dialog, and other
 * commands go straight to ProcessCommand, which hands them to a ConnectionManager on a new thread.
 * Replies arrive at the shared handler, which sets the mute button's background from the reply
 * text and shows error toasts only while a send is flagged.
 */
package com.telvevel.commandcenter.remote;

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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.commandcenter.CommandCenter;
import com.telvevel.commandcenter.ConnectionManager;
import com.telvevel.commandcenter.R;

public class RemoteControlActivity extends Activity implements
		OnPageChangeListener {
	/**
	 * Application context, passed to every ConnectionManager and used for toasts so they do not
	 * hold this activity.
	 */
	private Context context = null;
	private CommandCenter app = null;
	private static final String CLASSTAG = RemoteControlActivity.class
			.getSimpleName();
	private ViewPager remotePager;
	private RemotePagerAdapter remotePagerAdapter;

	/**
	 * Shared by the adapter's getCount and the tab sizing loop, so pager pages and tabs stay one
	 * to one.
	 */
	private static final int VIEWPAGER_PAGES_COUNT = 2;
	/**
	 * Dialog ids passed through showDialog, onCreateDialog and removeDialog.
	 */
	static final int DIALOG_CONFIRM_SHUTDOWN = 0;
	static final int DIALOG_CONFIRM_REBOOT = 1;
	static final int DIALOG_CONFIRM_CLEARCMOS = 2;
	static final int MUTE_STATUS_TRUE = 101;
	static final int MUTE_STATUS_FALSE = 102;
	private TabHost tabHost;
	private TabWidget tabWidget;

	/**
	 * Static, so it is shared by all instances; set when the pager builds page 1 and read by the
	 * handler to show the mute state.
	 */
	private static ImageButton btnMute = null;

	/**
	 * Set true by the ProcessCommand thread before sending; the handler shows error toasts only
	 * while it is true and clears it after showing one.
	 */
	private boolean SendCommand_Status = false;
	private TextView TextView_ChangeColor = null;

	/**
	 * setContentView must run before any findViewById here, and the pager is wired before the tabs
	 * so either can drive the other.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getApplicationContext();
		this.app = ((CommandCenter) this.context.getApplicationContext());
		setContentView(R.layout.remote_control);
		// Registers this instance on the application object; onDestroy clears it only if it still
		// points here.
		this.app._RemoteControlActivity = this;
		this.remotePagerAdapter = new RemotePagerAdapter();
		this.remotePager = ((ViewPager) findViewById(R.id.remotePager));
		this.remotePager.setAdapter(this.remotePagerAdapter);
		this.remotePager.setOnPageChangeListener(this);
		this.tabHost = ((TabHost) findViewById(R.id.tabhost_remote));
		// A TabHost found by id, outside a TabActivity, needs setup() before addTab can be used.
		this.tabHost.setup();
		this.tabWidget = this.tabHost.getTabWidget();

		addTab(getString(R.string.econtrol), R.id.tab_remote_econtrol_ph);
		addTab(getString(R.string.media), R.id.tab_remote_media_ph);

		// Each tab takes half the screen width and 35dp height
		Display display = getWindowManager().getDefaultDisplay();
		// On a 720 px wide display each tab gets 360 px.
		int width = display.getWidth() / 2;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// At density 2.0 this gives 70 px; the int cast truncates any fraction.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				35.0F, metrics);
		// The bound matches the two addTab calls above.
		for (int i = 0; i < VIEWPAGER_PAGES_COUNT; i++) {
			View tab = this.tabWidget.getChildAt(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, height);
			tab.setLayoutParams(params);
			// The tag holds the tab index so the click listener can select the same index in both
			// widgets.
			tab.setTag(i);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Integer tag = (Integer) v.getTag();
					// Both are set because onPageSelected only moves the tab; setting the pager
					// alone would also work, but the tab is updated at once here.
					RemoteControlActivity.this.tabHost.setCurrentTab(tag);
					RemoteControlActivity.this.remotePager.setCurrentItem(tag);
				}
			});
		}
	}

	/**
	 * Asks the server for the mute state on the calling thread; the reply reaches the handler,
	 * which sets btnMute's background. The send flag is not set here, so error toasts appear only
	 * if an earlier send left it set.
	 */
	public void loadEntries() {
		try {
			ConnectionManager connectionManager = new ConnectionManager(
					this.context, this, this.handler);
			connectionManager.loadData("GETMUTESTATUS");
		} catch (Exception e) {
			Log.e("MSI Command Center", CLASSTAG, e);
		}
	}

	/**
	 * The identity check keeps a newer instance that has already registered itself from being
	 * cleared.
	 */
	protected void onDestroy() {
		if (this.app._RemoteControlActivity == this)
			this.app._RemoteControlActivity = null;
		super.onDestroy();
	}

	/**
	 * The indicator is inflated with the widget as layout parent but not attached, since
	 * host.addTab attaches it.
	 */
	private void addTab(String label, int contentId) {
		TabHost host = (TabHost) findViewById(R.id.tabhost_remote);
		TabWidget widget = host.getTabWidget();
		TabSpec spec = host.newTabSpec("tab" + label);
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_inner,
				widget, false);
		TextView title = (TextView) indicator.findViewById(R.id.title);
		title.setText(label);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		spec.setIndicator(indicator);
		spec.setContent(contentId);
		host.addTab(spec);
	}

	/**
	 * Page 0 is the econtrol layout and page 1 the media layout; each page view is itself the key
	 * object, hence the identity test in isViewFromObject.
	 */
	private class RemotePagerAdapter extends PagerAdapter {
		public int getCount() {
			return VIEWPAGER_PAGES_COUNT;
		}

		public void startUpdate(View container) {
		}

		/**
		 * getCount keeps position at 0 or 1, so one of the two cases always runs.
		 */
		public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = (LayoutInflater) RemoteControlActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout page = null;
			switch (position) {
			case 0:
				page = (LinearLayout) inflater.inflate(
						R.layout.remote_tab_econtrol, null);
				break;
			case 1:
				page = (LinearLayout) inflater.inflate(
						R.layout.remote_tab_media, null);
				RemoteControlActivity.btnMute = (ImageButton) page
						.findViewById(R.id.btnMute);
				break;
			}
			collection.addView(page);
			return page;
		}

		public void destroyItem(ViewGroup collection, int position,
				Object view) {
		}

		public void finishUpdate(View container) {
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Each dialog is a yes/no confirmation; both buttons call removeDialog so the cached dialog is
	 * dropped and the next showDialog builds it again, and YES then sends the matching command.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With cancel off, the back key cannot dismiss the dialog, so the user must choose YES or
		// NO.
		builder.setCancelable(false);
		switch (id) {
		case DIALOG_CONFIRM_SHUTDOWN:
			builder.setMessage(R.string.confirmation_shutdown);
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							RemoteControlActivity.this
									.removeDialog(RemoteControlActivity.DIALOG_CONFIRM_SHUTDOWN);
							RemoteControlActivity.this.ProcessCommand("SHUTDOWN");
						}
					});
			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							RemoteControlActivity.this
									.removeDialog(RemoteControlActivity.DIALOG_CONFIRM_SHUTDOWN);
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_CONFIRM_REBOOT:
			builder.setMessage(R.string.confirmation_reboot);
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							RemoteControlActivity.this
									.removeDialog(RemoteControlActivity.DIALOG_CONFIRM_REBOOT);
							RemoteControlActivity.this.ProcessCommand("REBOOT");
						}
					});
			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							RemoteControlActivity.this
									.removeDialog(RemoteControlActivity.DIALOG_CONFIRM_REBOOT);
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_CONFIRM_CLEARCMOS:
			builder.setMessage(R.string.confirmation_clearcmos);
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							RemoteControlActivity.this
									.removeDialog(RemoteControlActivity.DIALOG_CONFIRM_CLEARCMOS);
							RemoteControlActivity.this
									.ProcessCommand("CLEARCMOS");
						}
					});
			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							RemoteControlActivity.this
									.removeDialog(RemoteControlActivity.DIALOG_CONFIRM_CLEARCMOS);
						}
					});
			dialog = builder.create();
			break;
		}
		// An unknown id falls through the switch and returns null.
		return dialog;
	}

	/**
	 * Example: a tag of "REBOOT" with the network up shows DIALOG_CONFIRM_REBOOT, and YES there
	 * calls ProcessCommand("REBOOT").
	 */
	public void SendCommand(View v) {
		String command = v.getTag().toString();
		// An empty tag does nothing; the network check comes first, so no confirmation is shown
		// while offline.
		if ((command != null) && !command.equals("")) {
			if (!this.app.isNetworkAvailable()) {
				Toast toast = Toast.makeText(this.context, R.string.no_network,
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (command.equals("SHUTDOWN")) {
				showDialog(DIALOG_CONFIRM_SHUTDOWN);
			} else if (command.equals("REBOOT")) {
				showDialog(DIALOG_CONFIRM_REBOOT);
			} else if (command.equals("CLEARCMOS")) {
				showDialog(DIALOG_CONFIRM_CLEARCMOS);
			} else {
				ProcessCommand(command);
			}
		}
	}

	/**
	 * Each call starts its own thread so loadData runs off the UI thread; results come back
	 * through the handler.
	 */
	private void ProcessCommand(final String Command) {
		new Thread() {
			public void run() {
				try {
					RemoteControlActivity.this.SendCommand_Status = true;
					ConnectionManager connectionManager = new ConnectionManager(
							RemoteControlActivity.this.context,
							RemoteControlActivity.this,
							RemoteControlActivity.this.handler);
					connectionManager.loadData(Command);
				} catch (Exception e) {
					Log.e("MSI Command Center",
							RemoteControlActivity.CLASSTAG, e);
				}
			}
		}.start();
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Keeps the tab row in step when the user swipes between pages.
	 */
	public void onPageSelected(int position) {
		this.tabHost.setCurrentTab(position);
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and show toasts.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			Toast toast = null;
			// Null when the message carries no reply text, in which case only the error handling
			// below runs.
			String packageContent = data.getString("PackageContent");
			if (packageContent != null) {
				// Strip the XML wrapper around the server's reply message
				packageContent = packageContent.replace(
						"<?xml version=\"1.0\" encoding=\"utf-8\"?><info><message>",
						"");
				packageContent = packageContent.replace("</message></info>", "");
				// Matching is exact, e.g. "<?xml ...?><info><message>Mute true</message></info>"
				// strips to "Mute true" and selects the enabled mute drawable.
				if (packageContent.equals("Mute true")) {
					RemoteControlActivity.btnMute
							.setBackgroundResource(R.drawable.btn_remote_mute_enable_selector);
				} else if (packageContent.equals("Mute false")) {
					RemoteControlActivity.btnMute
							.setBackgroundResource(R.drawable.btn_remote_mute_selector);
				}
			}
			if (RemoteControlActivity.this.SendCommand_Status) {
				// NoNetwork shows no-network and Connect_Timeout shows a server error. Any other
				// code shows nothing and leaves the flag set.
				if (msg.what == ConnectionManager.NoNetwork) {
					toast = Toast.makeText(RemoteControlActivity.this.context,
							RemoteControlActivity.this.getString(R.string.no_network), Toast.LENGTH_SHORT);
					RemoteControlActivity.this.SendCommand_Status = false;
				} else if (msg.what == ConnectionManager.Connect_Timeout) {
					toast = Toast.makeText(RemoteControlActivity.this.context,
							RemoteControlActivity.this.getString(R.string.Error_RemoteServer)
									+ " (3)", Toast.LENGTH_SHORT);
					RemoteControlActivity.this.SendCommand_Status = false;
				}
				if (toast != null) {
					// With DisplayHeight 800 the toast sits 775 px from the top; otherwise the
					// app's Toast_Position_Y is used.
					if (RemoteControlActivity.this.app.DisplayHeight > 0) {
						toast.setGravity(Gravity.TOP, 0,
								RemoteControlActivity.this.app.DisplayHeight - 25);
					} else {
						toast.setGravity(Gravity.TOP, 0,
								RemoteControlActivity.this.app.Toast_Position_Y);
					}
					toast.show();
				}
			}
		}
	};
}
