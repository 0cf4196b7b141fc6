/*
 * Drives the Keyboard/Mouse tab and checks what reaches the PC: key, text and scroll commands as
 * HTTP paths seen by FakePc.await, and touch pad moves as UDP datagrams on a local socket the test
 * binds itself. Each test first opens the tab through openTab, which waits for the layout to have
 * real sizes. Modifier keys show up in FNKEY paths as a four-digit mask before the bar, and each
 * modifier stays held until it is clicked again.
 */
package com.telvevel.commandcenter.keyboardmouse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telvevel.commandcenter.AppHarness;
import com.telvevel.commandcenter.FakePc;
import com.telvevel.commandcenter.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardMouseTest extends AppHarness {
	private KeyboardMouseActivity keyboard;

	/**
	 * The wait ensures the scroll frame has a height, since the scroll test takes its touch points
	 * from it; the extra 200 ms runs work the tab posts after layout.
	 */
	private KeyboardMouseActivity openTab() throws Exception {
		launch();
		keyboard = open("Keyboard/Mouse");
		waitFor("the layout", () -> keyboard.findViewById(R.id.RelativeLayout_ScrollBar_MainFrame).getHeight() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return keyboard;
	}

	private void click(int id) {
		keyboard.findViewById(id).performClick();
	}

	/**
	 * Builds a single-pointer event with the same down and event time and sends it straight to the
	 * view, bypassing the window.
	 */
	private void touch(int id, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		keyboard.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void typedTextIsSentAndEnterAndBackspaceGoAsKeys() throws Exception {
		openTab();
		((EditText) keyboard.findViewById(R.id.InputKeyboardTemp)).setText("hello world");
		click(R.id.BTN_FN_SendMessages);
		// The text travels in the path after @@STR@@ and the field is cleared once it is sent.
		assertNotNull(pc.await("/@@STR@@hello world"));
		assertEquals("", ((EditText) keyboard.findViewById(R.id.InputKeyboardTemp)).getText().toString());
		// Sending with an empty field sends Enter as a function key, with no modifiers (0000).
		click(R.id.BTN_FN_SendMessages);
		assertNotNull(pc.await("/@@FNKEY@@0000|Enter"));
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The hardware Enter key sends an empty text command instead.
		assertNotNull(pc.await("/@@STR@@"));
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertNotNull(pc.await("/@@FNKEY@@0000|BACKSPACE"));
	}

	@Test
	public void functionKeysGoWithTheModifiersHeld() throws Exception {
		openTab();
		// Alt gives mask 0001; it stays held, so after Ctrl the Delete key becomes the single
		// //CTRLALTDELETE path rather than an FNKEY.
		click(R.id.BTN_FN_Alt);
		click(R.id.BTN_FN_F4);
		assertNotNull(pc.await("/@@FNKEY@@0001|F4"));
		click(R.id.BTN_FN_Ctrl);
		click(R.id.BTN_FN_Delete);
		assertNotNull(pc.await("//CTRLALTDELETE"));
		// Clicking Alt and Ctrl again releases them, so with Shift alone Tab goes with 1000.
		click(R.id.BTN_FN_Alt);
		click(R.id.BTN_FN_Ctrl);
		click(R.id.BTN_FN_Shift);
		click(R.id.BTN_FN_Tab);
		assertNotNull(pc.await("/@@FNKEY@@1000|Tab"));
	}

	@Test
	public void theDpadAndTheScrollBarSendTheirCommands() throws Exception {
		openTab();
		click(R.id.BTN_D_PAD_Up);
		assertNotNull(pc.await("/UP"));
		click(R.id.BTN_Switch_ScrollBar);
		// The press lands 1 px inside the point a quarter of the bar's height above the middle,
		// and moving 6 px up from there sends a scroll up.
		int middle = keyboard.findViewById(R.id.RelativeLayout_ScrollBar_MainFrame).getHeight() / 2;
		int bar = keyboard.findViewById(R.id.ImageView_Scroll_Bar).getHeight() / 4;
		touch(R.id.RelativeLayout_ScrollBar_MainFrame, MotionEvent.ACTION_DOWN, 5, middle - bar + 1);
		touch(R.id.RelativeLayout_ScrollBar_MainFrame, MotionEvent.ACTION_MOVE, 5, middle - bar - 5);
		assertNotNull(pc.await("/@@SCROLL@@UP"));
	}

	@Test
	public void theTouchPadSendsMouseEventsOverUdp() throws Exception {
		// The test binds UDP port 26820 on the loopback address before the tab opens, where the
		// app sends mouse data; the 5 s timeout makes a missing datagram fail the test instead of
		// hanging.
		try (DatagramSocket pcMouse = new DatagramSocket(26820, InetAddress.getByName("127.0.0.1"))) {
			pcMouse.setSoTimeout(5000);
			openTab();
			touch(R.id.touch_panel_middle, MotionEvent.ACTION_DOWN, 50, 50);
			touch(R.id.touch_panel_middle, MotionEvent.ACTION_UP, 50, 50);
			// A tap, down and up at one point, sends KEY followed by 1001.
			assertEquals(FakePc.KEY + "1001", receive(pcMouse));
			touch(R.id.touch_panel_middle, MotionEvent.ACTION_DOWN, 50, 50);
			touch(R.id.touch_panel_middle, MotionEvent.ACTION_MOVE, 60, 60);
			touch(R.id.touch_panel_middle, MotionEvent.ACTION_MOVE, 80, 75);
			// The first move after the press sends nothing that arrives here; the next sends the
			// offset from the last point, 80-60=20 and 75-60=15, after 1006.
			assertEquals(FakePc.KEY + "100620,15", receive(pcMouse));
			touch(R.id.touch_panel_middle, MotionEvent.ACTION_MOVE, 90, 75);
			// Offsets count from the previous move: 90-80=10 and 75-75=0.
			assertEquals(FakePc.KEY + "100610,0", receive(pcMouse));
		}
	}

	private static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	@Test
	public void oneLetterWithAModifierGoesAsAKey() throws Exception {
		openTab();
		click(R.id.BTN_FN_Ctrl);
		((EditText) keyboard.findViewById(R.id.InputKeyboardTemp)).setText("c");
		click(R.id.BTN_FN_SendMessages);
		// A single letter typed while Ctrl is held goes as a function key with mask 0100 instead
		// of as text, and a toast follows.
		assertNotNull(pc.await("/@@FNKEY@@0100|c"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You need to unlock the Access key"));
	}

	@Test
	public void aLongPressLocksWindowIntoTheCombo() throws Exception {
		openTab();
		// A long press keeps Window held, so F1 goes with its mask 0010.
		keyboard.findViewById(R.id.BTN_FN_Window).performLongClick();
		click(R.id.BTN_FN_F1);
		assertNotNull(pc.await("/@@FNKEY@@0010|F1"));
	}

	@Test
	public void theSwitchesShowAndHideTheKeyboardTheDpadTheScrollBarAndTheManual() throws Exception {
		openTab();
		// The tab pops the soft keyboard up; where the screen does not shrink, the keys and the text
		// field give way to the touch pad
		View dpad = keyboard.findViewById(R.id.RelativeLayout_Control_D_PAD);
		// The tab opens with the soft keyboard up, so the test waits for the function key frame to
		// be GONE before checking sizes.
		waitFor("the layout without the keyboard", () -> keyboard.findViewById(R.id.RelativeLayout_FN_MainFrame).getVisibility() == View.GONE);
		idle();
		assertEquals(View.GONE, keyboard.findViewById(R.id.RelativeLayout_IMM_Area).getVisibility());
		// The touch area's width is 320 minus the D-pad's width minus 20.
		assertEquals(320 - dpad.getWidth() - 20, keyboard.findViewById(R.id.RelativeLayout_Touch_Area).getWidth());
		InputMethodManager ime = (InputMethodManager) keyboard.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(ime).isSoftInputVisible());
		// Switch2 hides the soft keyboard and Switch1 shows it again.
		click(R.id.BTN_FN_KB_Switch2);
		assertFalse(shadowOf(ime).isSoftInputVisible());
		click(R.id.BTN_FN_KB_Switch1);
		assertTrue(shadowOf(ime).isSoftInputVisible());

		View scrollBar = keyboard.findViewById(R.id.RelativeLayout_ScrollBar_MainFrame);
		assertEquals(View.INVISIBLE, dpad.getVisibility());
		// The D-pad and scroll bar switches flip between VISIBLE and INVISIBLE, never GONE, so the
		// views keep their place in the layout.
		click(R.id.BTN_Switch_D_PAD);
		assertEquals(View.VISIBLE, dpad.getVisibility());
		click(R.id.BTN_Switch_D_PAD);
		assertEquals(View.INVISIBLE, dpad.getVisibility());
		click(R.id.BTN_Switch_ScrollBar);
		assertEquals(View.VISIBLE, scrollBar.getVisibility());
		click(R.id.BTN_Switch_ScrollBar);
		assertEquals(View.INVISIBLE, scrollBar.getVisibility());

		click(R.id.BTN_Switch_Info);
		Dialog manual = ShadowDialog.getLatestDialog();
		assertTrue(manual.isShowing());
		// The manual dialog closes through its own close button.
		manual.findViewById(R.id.ImageButton_CloseManual).performClick();
		assertFalse(manual.isShowing());
	}
}
