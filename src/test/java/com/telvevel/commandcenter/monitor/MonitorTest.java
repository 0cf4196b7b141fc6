/*
 * Runs the monitor screen against replies scripted on pc for /monitor. It launches the app, opens
 * the Monitor tab and reads each page's rows through view fields looked up by name. The tests
 * expect an entry's group to pick its page: 1 for voltage, 2 for frequency, 3 for temperature and
 * 4 for the green page. They also cover the refresh button during a reload, code 999 for an empty
 * answer, and the tab strip's scroll. The last cases parse MonitorHandler directly, with no app,
 * for error elements, bad numbers and indented XML.
 */
package com.telvevel.commandcenter.monitor;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TabHost;

import com.telvevel.commandcenter.AppHarness;
import com.telvevel.commandcenter.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest extends AppHarness {
	/**
	 * Values are concatenated without escaping, so a name, unit or data string holding & or <
	 * would make the reply malformed XML. Every entry uses the format %.3f.
	 */
	static String entry(int id, String name, String units, String data, int group) {
		return "<MonitorEntry><name>" + name + "</name><units>" + units + "</units><format>%.3f</format><data>" + data
			+ "</data><group>" + group + "</group><id>" + id + "</id></MonitorEntry>";
	}

	@Test
	public void readingsLandOnThePageOfTheirGroup() throws Exception {
		// The reply has five entries, two of them in group 1, so the voltage page should hold two
		// rows and each of the other three pages one.
		pc.reply("/monitor", 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><monitor>" + entry(0, "CPU Core", "V", "1.104", 1)
			+ entry(1, "DRAM", "V", "1.35", 1) + entry(2, "CPU", "MHz", "3600", 2) + entry(3, "CPU", "°C", "45", 3)
			+ entry(4, "CPU Power", "W", "35.5", 4) + "</monitor>");
		launch();
		MonitorActivity monitor = open("Monitor");
		View voltage = field(monitor, "viewVoltage");
		// The rows fill in asynchronously, so the counts below are taken only once the voltage
		// page has at least one.
		waitFor("the readings", () -> rows(voltage) > 0);
		assertEquals(2, rows(voltage));
		assertEquals(1, rows(field(monitor, "viewFrequency")));
		assertEquals(1, rows(field(monitor, "viewTemperature")));
		assertEquals(1, rows(field(monitor, "viewGreen")));
		View row = row(voltage, 0);
		assertEquals("CPU Core", text(row, R.id.label));
		assertEquals("1.104", text(row, R.id.data));
		assertEquals("V", text(row, R.id.units));
		View refresh = monitor.findViewById(R.id.btnmonitorrefresh);
		assertTrue(refresh.isEnabled());

		// The second reply holds only entry 0, now 1.2, so a finished reload shows as row 0's data
		// changing from 1.104 to 1.2.
		pc.reply("/monitor", 200, "<monitor>" + entry(0, "CPU Core", "V", "1.2", 1) + "</monitor>");
		refresh.performClick();
		// The button is expected to be disabled right after the click, and the wait below needs it
		// enabled again, so the reload must end by re-enabling it.
		assertFalse(refresh.isEnabled());
		waitFor("the reload", () -> refresh.isEnabled() && "1.2".equals(text(row(voltage, 0), R.id.data)));
	}

	@Test
	public void anEmptyAnswerShowsCode999() throws Exception {
		// A well-formed answer with no entries is expected to read as code 999 with the
		// no-CommandCenter text in the green page's empty view.
		pc.reply("/monitor", 200, "<monitor></monitor>");
		launch();
		MonitorActivity monitor = open("Monitor");
		waitForEmptyText(field(monitor, "viewGreen"), monitor.getString(R.string.Error_No_CommandCenter) + " (999)");
	}

	@Test
	public void theTabStripScrollsToShowTheLastTabsAndBack() {
		launch();
		MonitorActivity monitor = open("Monitor");
		TabHost tabs = monitor.findViewById(R.id.tabhost_monitor);
		View strip = monitor.findViewById(R.id.tabScrollView);
		// Selecting tab 3 should move the strip away from 0, tab 0 should bring it back to exactly
		// 0, and tab 2 should scroll it again. Each check follows idle().
		tabs.setCurrentTab(3);
		idle();
		assertTrue(strip.getScrollX() > 0);
		tabs.setCurrentTab(0);
		idle();
		assertEquals(0, strip.getScrollX());
		tabs.setCurrentTab(2);
		idle();
		assertTrue(strip.getScrollX() > 0);
	}

	@Test
	public void theHandlerReportsAnErrorElementAndABadNumberOnTheFirstEntry() throws Exception {
		// An error element yields a first entry flagged as an error whose label is the element's
		// message.
		List<MonitorEntry> entries = parse(new MonitorHandler(null), "<monitor><error><message>Sensor busy</message></error></monitor>").getEntries();
		assertTrue(entries.get(0).getIsError());
		assertEquals("Sensor busy", entries.get(0).getLabel());

		// A bad number in the second entry still flags entry 0, with the NumberFormatException
		// text as its label.
		entries = parse(new MonitorHandler(null), "<monitor>" + entry(0, "A", "V", "1.0", 1) + entry(1, "B", "V", "x", 1) + "</monitor>").getEntries();
		assertTrue(entries.get(0).getIsError());
		assertEquals("For input string: \"x\"", entries.get(0).getLabel());

		entries = parse(new MonitorHandler(null), "<monitor>" + entry(0, "A", "V", "x", 1) + "</monitor>").getEntries();
		assertTrue(entries.get(0).getIsError());
		assertEquals("For input string: \"x\"", entries.get(0).getLabel());
	}

	@Test
	public void anIndentedReplyReadsWhole() throws Exception {
		// Whitespace between elements and the &amp; entity must not split the values, and an entry
		// without units, format or id still parses as a normal entry.
		MonitorEntry entry = parse(new MonitorHandler(null),
			"<monitor>\n  <MonitorEntry>\n    <name>CPU &amp; GPU</name>\n    <data>1.5</data>\n    <group>1</group>\n  </MonitorEntry>\n</monitor>").getEntries().get(0);
		assertFalse(entry.getIsError());
		assertEquals("CPU & GPU", entry.getLabel());
		assertEquals(1.5f, entry.getData(), 0f);
		assertEquals(1, entry.getGroup());
	}

}
