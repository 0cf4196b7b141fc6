/*
 * Holds one reading with its label, units and format text, a float value and a group for the page
 * it belongs to. Strings start empty, group starts at -1 until set, and isError marks an entry
 * that reports a failure instead of a reading.
 */
package com.telvevel.commandcenter.monitor;

/**
 * One monitored value as MonitorHandler reads it: group 1 to 4 picks the voltage, frequency,
 * temperature or green page.
 */
public class MonitorEntry {
	private String label = "";
	private String units = "";
	private String format = "";
	/**
	 * A float, so a reading that is a whole number on the PC side still arrives here as a float.
	 */
	private float data;
	private int group = -1;
	private int entryID;
	private boolean isError;
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getUnits() {
		return units;
	}
	
	public void setUnits(String units) {
		this.units = units;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public float getData() {
		return data;
	}
	
	public void setData(float data) {
		this.data = data;
	}
	
	public int getGroup() {
		return group;
	}
	
	public void setGroup(int group) {
		this.group = group;
	}
	
	public void setEntryID(int entryID) {
		this.entryID = entryID;
	}
	
	public boolean getIsError() {
		return isError;
	}
	
	public void setIsError(boolean isError) {
		this.isError = isError;
	}
}
