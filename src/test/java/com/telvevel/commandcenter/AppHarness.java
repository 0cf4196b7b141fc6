package com.telvevel.commandcenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.StringReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Starts the app as Android does, pointed at a FakePc through the Settings preferences. */
public abstract class AppHarness {
	protected FakePc pc;
	protected CommandCenter app;
	protected CommandCenterActivity launcher;
	private ActivityController<CommandCenterActivity> controller;

	@Before
	public void startPc() throws Exception {
		pc = new FakePc();
		app = (CommandCenter) RuntimeEnvironment.getApplication();
		setHost(pc.address());
	}

	protected void setHost(String address) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("hostAddress", address).putString("hostKey", FakePc.KEY).commit();
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop();
			app.Running_Tab = app.Running_Tab_None;
		}
		pc.close();
	}

	protected CommandCenterActivity launch() {
		controller = Robolectric.buildActivity(CommandCenterActivity.class).setup();
		launcher = controller.get();
		return launcher;
	}

	/** Closes the launcher as Android does when the app finishes or the screen turns. */
	protected void close() {
		controller.pause().stop().destroy();
		controller = null;
	}

	/** Selects a main tab as a tap on it does and returns the tab's activity. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(String label) {
		TabHost tabHost = launcher.getTabHost();
		tabHost.setCurrentTabByTag("tab" + label);
		idle();
		ViewGroup content = tabHost.getCurrentView().findViewById(android.R.id.content);
		return (T) content.getChildAt(0).getContext();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background threads work, running what they post, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Waits until a list page's empty view shows the text. */
	protected static void waitForEmptyText(View page, String expected) throws InterruptedException {
		TextView empty = (TextView) ((ViewGroup) page).getChildAt(1);
		waitFor("the text " + expected, () -> expected.equals(empty.getText().toString()));
	}

	/** A private field of the app's own code, such as an activity's page view. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	@SuppressWarnings("deprecation")
	protected void noNetwork() {
		for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
	}

	/** Parses XML with a handler as ConnectionManager does. */
	protected static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	/** The row at a position of a list page, as the list shows it. */
	protected static View row(View page, int position) {
		ListView list = (ListView) ((ViewGroup) page).getChildAt(0);
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static int rows(View page) {
		ListView list = (ListView) ((ViewGroup) page).getChildAt(0);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}
}
