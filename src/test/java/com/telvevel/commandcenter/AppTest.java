/*
 * Runs the whole app in Robolectric against a FakePc, through the launch, open, close and waitFor
 * helpers of AppHarness. The tests check the tab bar and the splash dialog, the leave prompt, that
 * closing the launcher stops its background threads, that Settings values reach the request
 * addresses, the toasts for failed pings, and the codes ConnectionManager.loadData posts for each
 * kind of failure. FakePc scripts are set before launch so the app's first requests already get
 * those answers.
 */
package com.telvevel.commandcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.TabWidget;

import com.telvevel.commandcenter.keyboardmouse.KeyboardMouseActivity;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppHarness {

	@Test
	public void startsWithSixTabsAndTheOverclockTabBehindItsSplashScreen() {
		launch();
		TabWidget tabs = launcher.getTabHost().getTabWidget();
		String[] labels = {"Overclocking", "Monitor", "Remote Control", "Information", "Keyboard/Mouse", "Settings"};
		assertEquals(labels.length, tabs.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		assertEquals("tabOverclocking", launcher.getTabHost().getCurrentTabTag());
		assertNotNull(app._OverclockActivity);
		assertEquals(app.Running_Tab_Ocov, app.Running_Tab);

		// The splash is the first dialog shown; three seconds of main looper time are enough for
		// it to close on its own.
		Dialog splash = ShadowDialog.getShownDialogs().get(0);
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(splash.isShowing());
	}

	@Test
	public void backKeyAsksWhetherToLeave() {
		launch();
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(launcher.getString(R.string.leaveapp), shadowOf(ask).getMessage().toString());
	}

	@Test
	public void closingTheAppEndsItsLoopAndTheKeyboardMouseTabsLoop() throws Exception {
		launch();
		// Threads are snapshotted before the tab opens so the difference holds only what opening
		// it started; of those, only threads whose class is nested in KeyboardMouseActivity count
		// as its loop, and exactly one is expected.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		open("Keyboard/Mouse");
		List<Thread> loops = new ArrayList<>(Thread.getAllStackTraces().keySet());
		loops.removeAll(before);
		loops.removeIf(t -> t.getClass().getEnclosingClass() != KeyboardMouseActivity.class);
		assertEquals(1, loops.size());
		// The launcher's own update thread, read through reflection, joins the list so close() is
		// checked to end both loops.
		loops.add(field(launcher, "Thread_AutoUpdate"));
		close();
		// waitFor keeps idling the main looper, so work the threads post while they stop can still
		// run.
		waitFor("the loops to end", () -> loops.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void hostAddressAndKeyEnteredOnTheSettingsTabReachEveryRequest() {
		launch();
		PreferenceActivity settings = open("Settings");
		enter(settings, "hostAddress", "127.0.0.1:8181");
		enter(settings, "hostKey", "new-key");
		assertEquals("http://127.0.0.1:8181", app.getBaseURL());
		assertEquals("127.0.0.1", app.GetConnectIP());
		assertEquals("new-key", app.getPassword());
		assertEquals(app.Running_Tab_Setting, app.Running_Tab);
	}

	@SuppressWarnings("deprecation")
	private static void enter(PreferenceActivity settings, String key, String text) {
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		int position = 0;
		while (settings.getPreferenceScreen().getRootAdapter().getItem(position) != preference) position++;
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, position, 0);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aFailedPingShowsTheConnectionUnstableToast() throws Exception {
		// /ocov answers at once so the Overclocking tab loads normally; only /detect is held back
		// 400 ms, and that delay is enough for the app to show the unstable toast.
		pc.reply("/ocov", 200, "<ocov></ocov>");
		pc.slowPath = "/detect";
		pc.delayMillis = 400;
		launch();
		waitFor("the unstable toast", () -> launcher.getString(R.string.connect_unstable).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void onTheKeyboardMouseTabAFailedPingShowsTheServerErrorToast() throws Exception {
		// Nothing listens on this port, so the ping gets no answer and the tab reports the server
		// error with code 2.
		setHost("127.0.0.1:" + closedPort());
		launch();
		open("Keyboard/Mouse");
		String expected = launcher.getString(R.string.Error_RemoteServer) + " (2)";
		waitFor("the server error toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(app.Connect_ErrorMessage);
	}

	/**
	 * Lets the system pick a free port and closes the socket at once, so the port is free but
	 * refuses connections.
	 */
	private static int closedPort() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void loadDataReportsEachFailureByItsCode() throws Exception {
		launch();
		List<Integer> codes = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
			}
		};
		// Built directly, with a main looper handler that collects every msg.what it receives.
		ConnectionManager connection = new ConnectionManager(app, launcher, handler);
		// With the Monitor tab marked as running, loadData asks /monitor, the path scripted in the
		// loop.
		app.Running_Tab = app.Running_Tab_Monitor;
		// Each HTTP status maps to one code; 418 has no code of its own and falls to
		// ResponseCode_UnKnow.
		int[][] statusAndCode = {{403, ConnectionManager.ResponseCode_Forbidden}, {404, ConnectionManager.ResponseCode_Not_Found},
			{500, ConnectionManager.ResponseCode_Internal_Server_Error}, {418, ConnectionManager.ResponseCode_UnKnow}};
		for (int[] c : statusAndCode) {
			pc.reply("/monitor", c[0], "<error><message>failed</message></error>");
			codes.clear();
			// On failure loadData returns null and posts one code; idle() delivers it, so the list
			// must hold exactly that code.
			assertNull(connection.loadData(""));
			idle();
			assertEquals("status " + c[0], List.of(c[1]), codes);
		}

		pc.reply("/monitor", 200, "<monitor></monitor>");
		// A 3500 ms delay is long enough for loadData to give up and report Connect_Timeout even
		// though the reply would be 200.
		pc.delayMillis = 3500;
		codes.clear();
		assertNull(connection.loadData(""));
		idle();
		assertEquals(List.of(ConnectionManager.Connect_Timeout), codes);

		// Every network is marked disconnected, so the next call reports NoNetwork.
		noNetwork();
		codes.clear();
		assertNull(connection.loadData(""));
		idle();
		assertEquals(List.of(ConnectionManager.NoNetwork), codes);
	}
}
