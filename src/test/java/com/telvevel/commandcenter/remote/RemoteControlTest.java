/*
 * Opens the Remote Control tab and checks what pc receives. It covers play's request, a shutdown
 * posted only after the confirmation's Yes, a mute icon that follows the GETMUTESTATUS reply, and
 * toasts for a slow command and for a lost network.
 */
package com.telvevel.commandcenter.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.telvevel.commandcenter.AppHarness;
import com.telvevel.commandcenter.FakePc;
import com.telvevel.commandcenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends AppHarness {

	@Test
	public void mediaButtonsSendTheirCommandAndShutdownOnlyAfterYes() throws Exception {
		launch();
		RemoteControlActivity remote = open("Remote Control");
		remote.findViewById(R.id.btnPlay).performClick();
		assertNotNull(pc.await("/PLAY"));

		// Shutdown is found by its view tag within the pager rather than by id.
		remote.findViewById(R.id.remotePager).findViewWithTag("SHUTDOWN").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(remote.getString(R.string.confirmation_shutdown), shadowOf(confirm).getMessage().toString());
		// Before Yes no /SHUTDOWN request may arrive, so await is expected to return null.
		assertNull(pc.await("/SHUTDOWN"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(pc.await("/SHUTDOWN"));
	}

	@Test
	public void theMuteIconFollowsTheMuteState() throws Exception {
		// Mute true or Mute false in the reply picks the icon. The second reply is picked up with
		// no click, so the tab must query the mute state again on its own.
		pc.reply("/GETMUTESTATUS", 200, FakePc.message("Mute true"));
		launch();
		RemoteControlActivity remote = open("Remote Control");
		View mute = remote.findViewById(R.id.btnMute);
		waitFor("the muted icon", () -> shadowOf(mute.getBackground()).getCreatedFromResId() == R.drawable.btn_remote_mute_enable_selector);
		pc.reply("/GETMUTESTATUS", 200, FakePc.message("Mute false"));
		waitFor("the sound icon", () -> shadowOf(mute.getBackground()).getCreatedFromResId() == R.drawable.btn_remote_mute_selector);
	}

	@Test
	public void failedCommandsShowWhyAsAToast() throws Exception {
		launch();
		RemoteControlActivity remote = open("Remote Control");
		// Only /STOP is delayed 3.5 seconds, which the test expects to surface as the
		// remote-server text with code 3.
		pc.slowPath = "/STOP";
		pc.delayMillis = 3500;
		remote.findViewById(R.id.btnStop).performClick();
		String timeout = remote.getString(R.string.Error_RemoteServer) + " (3)";
		waitFor("the timeout toast", () -> timeout.equals(ShadowToast.getTextOfLatestToast()));

		// With the network off, the no-network toast must show at once and no /NEXT request may
		// reach pc.
		noNetwork();
		pc.requests.clear();
		remote.findViewById(R.id.btnNext).performClick();
		assertEquals(remote.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertNull(pc.await("/NEXT"));
	}
}
