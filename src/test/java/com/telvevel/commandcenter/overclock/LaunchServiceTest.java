/*
 * Drives the launch prompt through the overclock load. prompt() queues a 503 for /ocov, launches,
 * and waits until the latest alert carries the launch-confirmation text. Yes is expected to call
 * /startcchost under a progress dialog and reload the tab once /ocov answers. No is expected to
 * leave code 999 on the page and raise no second prompt on later 503s. A 503 from the remote
 * control's mute query should show no prompt at all.
 */
package com.telvevel.commandcenter.overclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.commandcenter.AppHarness;
import com.telvevel.commandcenter.FakePc;
import com.telvevel.commandcenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A 503 names the service that is not running on the PC, and the app offers to launch it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchServiceTest extends AppHarness {
	static final String NOT_RUNNING = "<error><message>commandcenter is not running</message></error>";

	private AlertDialog prompt() throws Exception {
		pc.reply("/ocov", 503, NOT_RUNNING);
		launch();
		String text = launcher.getString(R.string.confirmation_launch_commandcenter);
		// Comparing the message as well as checking for an alert makes the wait end only on this
		// prompt.
		waitFor("the launch prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void yesLaunchesTheServiceAndTheTabLoadsAfterwards() throws Exception {
		AlertDialog prompt = prompt();
		pc.reply("/startcchost", 200, FakePc.message("commandcenter started"));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertNotNull(pc.await("/startcchost"));
		// The good /ocov reply is queued only after /startcchost was seen. So the 27 group-1 rows
		// show the settings were fetched again after the launch, and the progress dialog closed
		// then.
		pc.reply("/ocov", 200, OverclockTest.ocov(0));
		waitFor("the entries", () -> rows(OverclockTest.page(app._OverclockActivity, "viewOCOV")) == 27);
		assertFalse(progress.isShowing());
	}


	@Test
	public void noLeavesTheServiceAloneAndThePromptIsNotOfferedAgain() throws Exception {
		AlertDialog prompt = prompt();
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		TextView empty = (TextView) ((LinearLayout) OverclockTest.page(app._OverclockActivity, "viewOCOV")).getChildAt(1);
		assertEquals(launcher.getString(R.string.Error_No_CommandCenter) + " (999)", empty.getText().toString());
		// Clearing the request log makes the await below wait for a fresh /ocov after No, which
		// still gets the 503.
		pc.requests.clear();
		assertNotNull(pc.await("/ocov"));
		idle();
		// The same dialog still being the latest shows that this 503 opened no new prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(pc.await("/startcchost"));
	}

	@Test
	public void aServiceUnavailableOnTheRemoteControlTabOffersNoPrompt() throws Exception {
		pc.reply("/GETMUTESTATUS", 503, NOT_RUNNING);
		launch();
		open("Remote Control");
		pc.requests.clear();
		assertNotNull(pc.await("/GETMUTESTATUS"));
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
