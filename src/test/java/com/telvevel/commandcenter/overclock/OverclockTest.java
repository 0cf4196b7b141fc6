/*
 * Runs the overclock screen against pc, which answers /ocov with the 43 entries built by ocov()
 * and /applyOCOV with a success message. Entries are expected on three pages by group: ids 0-26 on
 * viewOCOV, 27-34 on viewGreen and 35-41 on viewDRAM. Id 42 has group 0 and is in none of these
 * counts. Tests press row buttons, the key-in and picker dialogs, Default, the DRAM channel picker
 * and Apply, then read each posted form body from pc. The last two cases cover load errors and
 * OverclockHandler's error entries.
 */
package com.telvevel.commandcenter.overclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvevel.commandcenter.AppHarness;
import com.telvevel.commandcenter.FakePc;
import com.telvevel.commandcenter.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverclockTest extends AppHarness {
	/**
	 * loaded() has /applyOCOV return this text, and a test expects it back as a toast.
	 */
	static final String SUCCESS = "Successfully applied new settings";

	/** Ids 0..42 in order: 0 OC Genie and 34 LED are switches, 2 the CPU ratio, 27-33 fans, 35 the channel. */
	static String ocov(int channel) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ocov>");
		for (int id = 0; id <= 42; id++) {
			String units = "V", format = "%.1f", all = "0;1;2;3;4";
			// A plain entry has five steps 0..4, current index 1 and default index 2. Group
			// follows the id ranges 0-26, 27-34, 35-41, with 42 in group 0.
			int data = 1, max = 4, def = 2, group = id <= 26 ? 1 : id <= 34 ? 2 : id <= 41 ? 3 : 0;
			// Switches have two values, starting and defaulting to index 0.
			if (id == 0 || id == 34) {
				units = "";
				all = "0;1";
				data = 0;
				max = 1;
				def = 0;
			} else if (id == 2) {
				units = "x";
				format = "%.0f";
				all = "8";
				for (int r = 9; r <= 50; r++) all += ";" + r;
				data = def = 28;
				max = 42;
			} else if (id >= 27 && id <= 33) {
				units = "";
				all = "0;1;2;3";
				data = def = max = 3;
			} else if (id == 35) {
				all = "1;2;3;4;5;6;7;8;9;10";
				data = channel;
				max = 9;
				def = 0;
			}
			// data and currentData carry the same index, and minLimit is 0 for every entry.
			sb.append("<OCOVEntry><name>E").append(id).append("</name><units>").append(units).append("</units><format>").append(format)
				.append("</format><data>").append(data).append("</data><currentData>").append(data).append("</currentData><minLimit>0</minLimit><maxLimit>")
				.append(max).append("</maxLimit><allData>").append(all).append("</allData><group>").append(group).append("</group><id>").append(id)
				.append("</id><default>").append(def).append("</default></OCOVEntry>");
		}
		return sb.append("</ocov>").toString();
	}

	/**
	 * Queues the settings and the Apply reply before launch, then returns once the first page has
	 * rows. The activity is read from the app field, with no open() call.
	 */
	private OverclockActivity loaded() throws Exception {
		pc.reply("/ocov", 200, ocov(0));
		pc.reply("/applyOCOV", 200, FakePc.message(SUCCESS));
		launch();
		OverclockActivity activity = app._OverclockActivity;
		waitFor("the entries", () -> rows(page(activity, "viewOCOV")) > 0);
		return activity;
	}

	/**
	 * Turns the checked reflection failure into an AssertionError, so the lambdas passed to
	 * waitFor can call it.
	 */
	static View page(OverclockActivity activity, String name) {
		try {
			return field(activity, name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the next /applyOCOV request pc records after the click.
	 */
	private FakePc.Request apply(OverclockActivity activity) throws Exception {
		activity.findViewById(R.id.btnoverclockapply).performClick();
		return pc.await("/applyOCOV");
	}

	@Test
	public void settingsLoadIntoTheirThreePagesWithFormattedValues() throws Exception {
		OverclockActivity activity = loaded();
		assertEquals(27, rows(page(activity, "viewOCOV")));
		assertEquals(8, rows(page(activity, "viewGreen")));
		assertEquals(7, rows(page(activity, "viewDRAM")));
		View ratio = row(page(activity, "viewOCOV"), 2);
		assertEquals("E2", text(ratio, R.id.label));
		// Index 28 is shown as its value 36 under %.0f, in both the data and the current column.
		assertEquals("36", text(ratio, R.id.data));
		assertEquals("36", text(ratio, R.id.TextView_CurrentData));
		assertEquals("Auto", text(row(page(activity, "viewGreen"), 0), R.id.TextView_CurrentData));
		assertEquals("1", text(row(page(activity, "viewDRAM"), 0), R.id.TextView_ChannelSelector));
		assertTrue(activity.findViewById(R.id.btnoverclockapply).isEnabled());

		// Reloading with channel index 3 disables Apply at once. The wait needs Apply enabled
		// again and the first DRAM row showing 4.
		pc.reply("/ocov", 200, ocov(3));
		activity.findViewById(R.id.btnoverclockrefresh).performClick();
		assertFalse(activity.findViewById(R.id.btnoverclockapply).isEnabled());
		waitFor("the reload", () -> activity.findViewById(R.id.btnoverclockapply).isEnabled()
			&& "4".equals(text(row(page(activity, "viewDRAM"), 0), R.id.TextView_ChannelSelector)));
	}

	@Test
	public void changedValuesAreAppliedAloneAndTheReplyIsShown() throws Exception {
		OverclockActivity activity = loaded();
		// The ratio steps from index 28 to 29 (value 37), and the OC Genie switch from 0 to 1.
		row(page(activity, "viewOCOV"), 2).findViewById(R.id.ImageButton_Increment).performClick();
		View genie = row(page(activity, "viewOCOV"), 0);
		assertEquals(View.VISIBLE, genie.findViewById(R.id.ImageButton_Increment).getVisibility());
		genie.findViewById(R.id.ImageButton_Increment).performClick();
		assertEquals("Enable", text(row(page(activity, "viewOCOV"), 0), R.id.TextView_CurrentData));
		assertEquals("37", text(row(page(activity, "viewOCOV"), 2), R.id.TextView_CurrentData));

		FakePc.Request request = apply(activity);
		assertEquals("POST", request.method);
		// Only the two changed entries are posted, each as id plus its new allData index.
		assertEquals("id0=1&id2=29", request.body);
		waitFor("the reply toast", () -> SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theKeyInDialogTakesTheNearestValueAndThePickerMarksTheDefault() throws Exception {
		OverclockActivity activity = loaded();
		row(page(activity, "viewOCOV"), 2).findViewById(R.id.ImageButton_CurrentData).performClick();
		AlertDialog keyIn = ShadowAlertDialog.getLatestAlertDialog();
		// Min and max show the allData values at indexes 0 and 42.
		assertEquals("Min: 8", ((TextView) keyIn.findViewById(R.id.minimum)).getText().toString());
		assertEquals("Max: 50", ((TextView) keyIn.findViewById(R.id.maximum)).getText().toString());
		((EditText) keyIn.findViewById(R.id.current)).setText("40.4");
		// 40.4 is taken to the nearest value 40, index 32. The empty entry that follows leaves 40
		// in place.
		keyIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		row(page(activity, "viewOCOV"), 2).findViewById(R.id.ImageButton_CurrentData).performClick();
		keyIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) keyIn.findViewById(R.id.current)).setText("");
		keyIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("40", text(row(page(activity, "viewOCOV"), 2), R.id.TextView_CurrentData));

		row(page(activity, "viewOCOV"), 3).findViewById(R.id.ImageButton_CurrentData).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Picker items are the allData values under %.1f, with the default index 2 marked.
		assertEquals("1.0", picker.getListView().getAdapter().getItem(1).toString());
		assertEquals("2.0 (default)", picker.getListView().getAdapter().getItem(2).toString());
		// Item 4 is index 4. Apply then posts both changed entries, the ratio at 32 and id 3 at 4.
		shadowOf(picker).clickOnItem(4);
		idle();
		assertEquals("4.0", text(row(page(activity, "viewOCOV"), 3), R.id.TextView_CurrentData));
		assertEquals("id2=32&id3=4", apply(activity).body);
	}

	@Test
	public void defaultThenApplySendsTheWholeDefaultSet() throws Exception {
		OverclockActivity activity = loaded();
		// Default puts every entry at its default index, so id 1 goes from index 1 to 2, shown as
		// 2.0.
		activity.findViewById(R.id.btnoverclockdefault).performClick();
		assertEquals("2.0", text(row(page(activity, "viewOCOV"), 1), R.id.TextView_CurrentData));
		String body = apply(activity).body;
		// After Default the whole set is posted, led by id0601=0601. The 43 ids plus that field
		// give 44 pairs, and the channel goes out at its default 0.
		assertTrue(body, body.startsWith("id0601=0601&id0=0&id1=2&id2=28&id3=2&"));
		assertTrue(body, body.endsWith("&id35=0&id36=2&id37=2&id38=2&id39=2&id40=2&id41=2&id42=2"));
		assertEquals(44, body.split("&").length);
	}

	@Test
	public void theDramChannelPickerAppliesTheChannelAloneAndReloadsTheDramPage() throws Exception {
		OverclockActivity activity = loaded();
		// The next /ocov answer carries channel index 5, so the DRAM row should read A after the
		// reload.
		pc.reply("/ocov", 200, ocov(5));
		row(page(activity, "viewDRAM"), 0).findViewById(R.id.ImageButton_ChannelSelector).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Item positions match allData indexes: 4 and 9 are the values 5 and 10, shown as All and
		// AB.
		assertEquals("All", picker.getListView().getAdapter().getItem(4).toString());
		assertEquals("AB", picker.getListView().getAdapter().getItem(9).toString());
		shadowOf(picker).clickOnItem(5);
		// The channel picker posts the channel alone, without the id0601 field that Default adds.
		assertEquals("id35=5", pc.await("/applyOCOV").body);
		waitFor("the new channel", () -> "A".equals(text(row(page(activity, "viewDRAM"), 0), R.id.TextView_ChannelSelector)));
	}

	@Test
	public void loadErrorsShowTheirCodeInTheEmptyPages() throws Exception {
		// A 404 is expected to show the remote-server text with code 404 in the empty DRAM page.
		// Swapping in an empty ocov reply should then turn it to code 999 on a later load.
		pc.reply("/ocov", 404, "<error><message>not found</message></error>");
		launch();
		OverclockActivity activity = app._OverclockActivity;
		waitForEmptyText(page(activity, "viewDRAM"), activity.getString(R.string.Error_RemoteServer) + " (404)");
		pc.reply("/ocov", 200, "<ocov></ocov>");
		waitForEmptyText(page(activity, "viewDRAM"), activity.getString(R.string.Error_No_CommandCenter) + " (999)");
	}

	@Test
	public void theHandlerReportsAnErrorElementAndABadNumberOnTheFirstEntry() throws Exception {
		// An error element yields a single entry, flagged as an error, whose label is its message.
		List<OverclockEntry> entries = parse(new OverclockHandler(null), "<ocov><error><message>Host busy</message></error></ocov>").getEntries();
		assertEquals(1, entries.size());
		assertTrue(entries.get(0).getIsError());
		assertEquals("Host busy", entries.get(0).getLabel());

		// A bad number in the second entry flags the first, with the NumberFormatException text as
		// label.
		entries = parse(new OverclockHandler(null), "<ocov><OCOVEntry><name>A</name><data>1</data></OCOVEntry><OCOVEntry><name>B</name><data>x</data></OCOVEntry></ocov>").getEntries();
		assertTrue(entries.get(0).getIsError());
		assertEquals("For input string: \"x\"", entries.get(0).getLabel());
	}

}
