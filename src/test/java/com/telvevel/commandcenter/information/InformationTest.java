/*
 * Checks the Information tab against scripted /allinfo replies and drives InformationHandler
 * directly through the harness parse helper. The page tests launch the app, open the tab, wait for
 * rows to fill, then read rows through the list adapters and a private page view fetched by
 * reflection. The handler tests feed XML straight to the parser with no activity, passing null for
 * the handler's argument.
 */
package com.telvevel.commandcenter.information;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.telvevel.commandcenter.AppHarness;
import com.telvevel.commandcenter.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InformationTest extends AppHarness {
	/**
	 * Group is passed as text so a test can send a value that is not a number.
	 */
	static String info(String name, String info, String group) {
		return "<InfoEntry><name>" + name + "</name><info>" + info + "</info><group>" + group + "</group></InfoEntry>";
	}

	/**
	 * Type, maker, part and speed are fixed; only slot and size vary, so the size shows which
	 * module the Memory page is showing.
	 */
	static String dimm(String slot, String size) {
		return "<DRAMEntry><slot>" + slot + "</slot><type>DDR3</type><size>" + size + "</size><manufacturer>Maker</manufacturer>"
			+ "<partNo>P-1</partNo><speed>800 MHz</speed></DRAMEntry>";
	}

	@Test
	public void detailsFillTheirPagesAndTheDimmPickerSwitchesTheMemoryPage() throws Exception {
		// Three InfoEntry elements, two in group 1 and one in group 2, and two modules.
		pc.reply("/allinfo", 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><allinfo>" + info("Mainboard", "Board A", "1")
			+ info("BIOS", "V1.2", "1") + info("CPU", "Quad Core", "2") + dimm("DIMM 1", "4096 MB") + dimm("DIMM 2", "8192 MB") + "</allinfo>");
		launch();
		InformationActivity information = open("Information");
		View mainboard = field(information, "viewMainboard");
		// The details load on a background thread, so rows appear only after waiting.
		waitFor("the details", () -> rows(mainboard) > 0);
		// Only the two group-1 entries reach the mainboard page; the group-2 entry goes to the CPU
		// page.
		assertEquals(2, rows(mainboard));
		assertEquals("Board A", text(row(mainboard, 0), R.id.info));
		assertEquals("Quad Core", text(row(field(information, "viewCPU"), 0), R.id.info));

		View memory = field(information, "viewMemory");
		// Six rows: the slot row, then type, size, maker, part number and speed of the selected
		// module.
		assertEquals(6, rows(memory));
		View slot = row(memory, 0);
		assertEquals(information.getString(R.string.slot), text(slot, R.id.label));
		assertEquals("DIMM 1", text(slot, R.id.TextView_DIMM));
		assertEquals(View.VISIBLE, slot.findViewById(R.id.FrameLayout_DIMM).getVisibility());
		String[] rows = {"DDR3", "4096 MB", "Maker", "P-1", "800 MHz"};
		for (int i = 0; i < rows.length; i++) assertEquals(rows[i], text(row(memory, i + 1), R.id.info));

		// The picker lists the slots in reply order; choosing item 1 shows DIMM 2, whose size 8192
		// MB lands in row 2.
		slot.findViewById(R.id.ImageButton_DIMM).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("DIMM 2", picker.getListView().getAdapter().getItem(1).toString());
		shadowOf(picker).clickOnItem(1);
		assertEquals("DIMM 2", text(row(memory, 0), R.id.TextView_DIMM));
		assertEquals("8192 MB", text(row(memory, 2), R.id.info));
	}

	@Test
	public void withNoDimmTheMemoryPageStaysEmpty() throws Exception {
		pc.reply("/allinfo", 200, "<allinfo>" + info("Mainboard", "Board A", "1") + "</allinfo>");
		launch();
		InformationActivity information = open("Information");
		View mainboard = field(information, "viewMainboard");
		waitFor("the details", () -> rows(mainboard) > 0);
		// With no DRAMEntry the memory list shows no rows; rows() also returns 0 when the list has
		// no adapter.
		assertEquals(0, rows(field(information, "viewMemory")));
	}

	@Test
	public void anEmptyAnswerShowsCode999() throws Exception {
		pc.reply("/allinfo", 200, "<allinfo></allinfo>");
		launch();
		InformationActivity information = open("Information");
		// A reply with no entries at all shows error code 999 in the memory page's empty view.
		waitForEmptyText(field(information, "viewMemory"), information.getString(R.string.Error_No_CommandCenter) + " (999)");
	}

	@Test
	public void theHandlerReportsAnErrorElementAndABadGroupOnTheFirstEntries() throws Exception {
		// An error element turns the first entry of each list into an error entry, with the
		// message in the info label and the DRAM type, even when no InfoEntry came before it.
		InformationHandler handler = parse(new InformationHandler(null), "<allinfo>" + dimm("DIMM 1", "4096 MB") + "<error><message>Busy</message></error></allinfo>");
		assertTrue(handler.getInfoEntries().get(0).getIsError());
		assertEquals("Busy", handler.getInfoEntries().get(0).getLabel());
		assertTrue(handler.getDRAMEntries().get(0).getIsError());
		assertEquals("Busy", handler.getDRAMEntries().get(0).getType());

		// Entry A parses normally, yet the failed number in entry B still marks entry 0 and puts
		// the exception's message in its label.
		handler = parse(new InformationHandler(null), "<allinfo>" + dimm("DIMM 1", "4096 MB") + info("A", "a", "1") + info("B", "b", "two") + "</allinfo>");
		assertTrue(handler.getInfoEntries().get(0).getIsError());
		assertEquals("For input string: \"two\"", handler.getInfoEntries().get(0).getLabel());

		// With only an error element, both lists still get an error entry.
		handler = parse(new InformationHandler(null), "<allinfo><error><message>Busy</message></error></allinfo>");
		assertEquals("Busy", handler.getInfoEntries().get(0).getLabel());
		assertTrue(handler.getDRAMEntries().get(0).getIsError());
	}

	@Test
	public void anIndentedReplyReadsWhole() throws Exception {
		// Newlines, spaces and an entity between and within the elements must not split or cut the
		// text; &amp; comes back as a single &.
		InformationHandler handler = parse(new InformationHandler(null),
			"<allinfo>\n  <InfoEntry>\n    <name>BIOS</name>\n    <info>V1 &amp; V2</info>\n    <group>1</group>\n  </InfoEntry>\n</allinfo>");
		InformationInfoEntry entry = handler.getInfoEntries().get(0);
		assertFalse(entry.getIsError());
		assertEquals("BIOS", entry.getLabel());
		assertEquals("V1 & V2", entry.getInfo());
		assertEquals(1, entry.getGroup());
	}

}
