/*
 * Tests OverclockEntry on the plain JVM. Each case builds an entry through its setters with a
 * type, a semicolon-separated allData list, format %.3f and a max index. It then checks index
 * lookup for a typed value, the display text per entry type, and how steps and defaults are
 * clamped.
 */
package com.telvevel.commandcenter.overclock;

import static org.junit.Assert.*;

import com.telvevel.commandcenter.overclock.OverclockEntry.Entry_Type;

import org.junit.Test;

public class OverclockEntryTest {
	private static OverclockEntry entry(Entry_Type type, String allData, int maxLimit) {
		OverclockEntry e = new OverclockEntry();
		e.setEntryID(type);
		e.setAllData(allData);
		e.setFormat("%.3f");
		e.setMaxLimit(maxLimit);
		return e;
	}

	@Test
	public void aTypedValueTakesTheNearestIndexWithinTheLimits() {
		// Indexes 0..4 hold 1.0..3.0 in steps of 0.5, limited to indexes 1..4. So 1.9 maps to
		// index 2 (value 2.0) and 1.6 to index 1 (1.5), while the midpoint 1.75 rounds up to index
		// 2. Out-of-range values 0.2 and 9 clamp to indexes 1 and 4.
		OverclockEntry e = entry(Entry_Type.OCOV_Ratio, "1.0;1.5;2.0;2.5;3.0", 4);
		e.setMinLimit(1);
		assertEquals(2, e.getAllDataIndexByFloat(2.0f));
		assertEquals(2, e.getAllDataIndexByFloat(1.9f));
		assertEquals(1, e.getAllDataIndexByFloat(1.6f));
		assertEquals(2, e.getAllDataIndexByFloat(1.75f));
		assertEquals(1, e.getAllDataIndexByFloat(0.2f));
		assertEquals(4, e.getAllDataIndexByFloat(9f));
	}

	@Test
	public void valuesShowAsTheirKindWants() {
		// Fan control values 0..3 read as percentages, and 3 reads as Auto.
		OverclockEntry fan = entry(Entry_Type.OCOV_SYSFan3Control, "0;1;2;3", 3);
		assertArrayEquals(new String[] {"50%", "75%", "100%", "Auto"},
			new String[] {fan.getAllDataStringByIndex(0), fan.getAllDataStringByIndex(1), fan.getAllDataStringByIndex(2), fan.getAllDataStringByIndex(3)});
		OverclockEntry channel = entry(Entry_Type.OCOV_Channel, "4;5;6;10;11", 4);
		assertArrayEquals(new String[] {"4", "All", "A", "AB", "-"},
			new String[] {channel.getAllDataStringByIndex(0), channel.getAllDataStringByIndex(1), channel.getAllDataStringByIndex(2),
				channel.getAllDataStringByIndex(3), channel.getAllDataStringByIndex(4)});
		// A voltage of -1 or 0 reads Auto, and other values use the format, so 1.2 becomes 1.200.
		OverclockEntry voltage = entry(Entry_Type.OCOV_Vol2, "-1;0;1.2", 2);
		assertEquals("Auto", voltage.getAllDataStringByIndex(0));
		assertEquals("Auto", voltage.getAllDataStringByIndex(1));
		assertEquals("1.200", voltage.getAllDataStringByIndex(2));
		// For a voltage offset, 0 is not Auto but 0.0000, while 0.05 follows %.3f.
		OverclockEntry offset = entry(Entry_Type.OCOV_VolOffset4, "0;0.05", 1);
		assertEquals("0.0000", offset.getAllDataStringByIndex(0));
		assertEquals("0.050", offset.getAllDataStringByIndex(1));
		assertEquals("Auto", entry(Entry_Type.OCOV_TCL, "0;5", 1).getAllDataStringByIndex(0));
		OverclockEntry led = entry(Entry_Type.OCOV_LEDAll, "0;1", 1);
		assertEquals("Disable", led.getAllDataStringByIndex(0));
		assertEquals("Enable", led.getAllDataStringByIndex(1));
		// With units G, an OC Genie entry shows the allData text itself, so non-numeric values are
		// allowed there.
		OverclockEntry genie = entry(Entry_Type.OCOV_OCGenie, "Off;Gear 1", 1);
		genie.setUnits("G");
		assertEquals("Gear 1", genie.getAllDataStringByIndex(1));
	}

	@Test
	public void stepsAndTheDefaultStayWithinTheirLimits() {
		// With limits 0..2, a step past either end leaves the value alone and does not mark the
		// entry dirty. A real step does both.
		OverclockEntry e = entry(Entry_Type.OCOV_TRAS, "0;1;2", 2);
		e.setCurrentData(2);
		e.Increment();
		assertEquals(2, e.getCurrentData());
		assertFalse(e.getIsDirty());
		e.setCurrentData(0);
		e.Decrement();
		assertEquals(0, e.getCurrentData());
		assertFalse(e.getIsDirty());
		e.Increment();
		assertEquals(1, e.getCurrentData());
		assertTrue(e.getIsDirty());

		// A default of 3 lies beyond maxLimit 2, so setDefaultData() keeps index 1. A default of 2
		// is taken.
		e.setDefaultData(3);
		e.setDefaultData();
		assertEquals(1, e.getCurrentData());
		e.setDefaultData(2);
		e.setDefaultData();
		assertEquals(2, e.getCurrentData());

		e.setMinLimit(1);
		e.setCurrentData(1);
		e.Decrement();
		assertEquals(1, e.getCurrentData());
	}
}
