/*
 * Holds one adjustable setting as an index into a list of allowed values, which are parsed from a
 * semicolon-separated string. It also keeps a shown index (data), an edited index (currentData),
 * limits and a default. Increment, Decrement and setDefaultData move currentData only within
 * minLimit..maxLimit, and they mark the entry dirty when they change it. getAllDataStringByIndex
 * turns an index into display text chosen by the entry's Entry_Type, and getAllDataIndexByFloat
 * maps a number back to the nearest index. The type must be set before getAllDataStringByIndex or
 * getEntryID is called, since both dereference it.
 */
package com.telvevel.commandcenter.overclock;

public class OverclockEntry
{ 
	private String label   = "Entry label";
	private String units   = "Units";
	private String format  = "";
	/**
	 * Allowed values as text, in index order; this is filled only by setAllData, so it stays null
	 * until that runs and every index lookup needs it.
	 */
	private String allData[];
	
	private int data;
	private int minLimit;
	private int maxLimit;
	/**
	 * Index into allData that Increment, Decrement and setDefaultData change; those methods leave
	 * data alone, so the two can differ.
	 */
	private int currentData;
	/**
	 * Stays -1 until setGroup assigns a group.
	 */
	private int group      = -1;
	private int defaultData;
	/**
	 * Stored as the enum constant, but getEntryID exposes it as its ordinal.
	 */
	private Entry_Type entryID;
	private boolean isError;
	/**
	 * Set by each change made through Increment, Decrement or setDefaultData; only setIsDirty can
	 * clear it.
	 */
	private boolean isDirty;
	
	
	private static final String auto   = "Auto";
	private static final String enabled  = "Enable";
	private static final String zero  = "0.0000";
	private static final String disabled = "Disable";
	
	/**
	 * Ordinals double as numeric ids, because the handler turns an id n into values()[n], so
	 * inserting or reordering constants changes which setting every existing id names.
	 */
	public enum Entry_Type
	{
		OCOV_OCGenie, OCOV_BaseClock, OCOV_Ratio, OCOV_RingRatio, OCOV_GPURatio, OCOV_Vol1, OCOV_Vol2, OCOV_Vol3, OCOV_Vol4 , OCOV_Vol5, OCOV_Vol6,
		OCOV_RefVol1, OCOV_RefVol2, OCOV_RefVol3, OCOV_RefVol4, OCOV_RefVol5, OCOV_RefVol6, OCOV_RefVol7, OCOV_RefVol8, OCOV_RefVol9, OCOV_RefVol10,
		OCOV_VolOffset1, OCOV_VolOffset2, OCOV_VolOffset3, OCOV_VolOffset4, OCOV_VolOffset5, OCOV_VolOffset6,
		OCOV_CPUFanControl , OCOV_CPUFan2Control, OCOV_SYSFan1Control, OCOV_SYSFan2Control, OCOV_SYSFan3Control, OCOV_SYSFan4Control, OCOV_SYSFan5Control,
		OCOV_LEDAll, OCOV_Channel, OCOV_CommandRate, OCOV_TCL, OCOV_TRCD, OCOV_TRP, OCOV_TRAS, OCOV_TWCL, OCOV_RealRatio
	}
	
	
	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getUnits()
	{
		return units;
	}
	
	public void setUnits(String units)
	{
		this.units = units;
	}
	
	public String getFormat()
	{
		return format;
	}
	
	public void setFormat(String format)
	{
		this.format = format;
	}
	
	public int getData()
	{
		return data;
	}
	
	public void setData(int data)
	{
		this.data = data;
	}
	
	public int getCurrentData()
	{
		return currentData;
	}
	
	public void setCurrentData(int currentData)
	{
		this.currentData = currentData;
	}
	
	public int getDefaultData()
	{
		return defaultData;
	}
	
	public void setDefaultData(int defaultData)
	{
		this.defaultData = defaultData;
	}
	
	public int getMinLimit()
	{
		return minLimit;
	}
	
	public void setMinLimit(int minLimit)
	{
		this.minLimit = minLimit;
	}
	
	public int getMaxLimit()
	{
		return maxLimit;
	}
	
	public void setMaxLimit(int maxLimit)
	{
		this.maxLimit = maxLimit;
	}
	
	public String[] getAllData()
	{
		return allData;
	}
	
	public void setAllData(String allData)
	{
		// String.split drops trailing empty strings, so "1;2;" gives two values, while an empty
		// string gives one empty value and a null argument throws.
		String s[] = allData.split(";");
		this.allData = s;
	}
	
	public int getGroup()
	{
		return group;
	}
	
	public void setGroup(int group)
	{
		this.group = group;
	}
	
	/**
	 * Throws NullPointerException if no type has been set.
	 */
	public int getEntryID()
	{
		return entryID.ordinal();
	}
	
	public void setEntryID(Entry_Type entryID)
	{
		this.entryID = entryID;
	}
	
	public boolean getIsError()
	{
		return isError;
	}
	
	public void setIsError(boolean isError)
	{
		this.isError = isError;
	}
	
	public boolean getIsDirty()
	{
		return isDirty;
	}
	
	public void setIsDirty(boolean isDirty)
	{
		this.isDirty = isDirty;
	}
	
	/**
	 * Maps a float to the nearest allData index, clamped to [minLimit, maxLimit]. With allData
	 * "1.0;1.5;2.0" and 1.6, index 2 is the first larger value; 1.6 is 0.1 from index 1 and 0.4
	 * from index 2, so it returns 1.
	 */
	public int getAllDataIndexByFloat(final float value)
	{
		int result = 0;
		if (value <= getAllDataFloatByIndex(getMinLimit()))
		{
			result = getMinLimit();
		}
		else if (value >= getAllDataFloatByIndex(getMaxLimit()))
		{
			result = getMaxLimit();
		}
		else
		{
			// The nearest-neighbour step below only finds the nearest value when allData is in
			// ascending order.
			for (int index = 0; index < allData.length; index++)
			{
				final float indexValue = getAllDataFloatByIndex(index);
				if (value == indexValue)
				{
					result = index;
					break;
				}
				else if (indexValue > value)
				{
					// Pick whichever neighbour is closer to the requested value
					float gapBelow = value - getAllDataFloatByIndex(index - 1);
					float gapAbove = getAllDataFloatByIndex(index) - value;
					
					// On a tie the upper index wins: 1.75 lies between 1.5 and 2.0 with both gaps
					// 0.25, so index 2 is returned.
					if (gapBelow >= gapAbove)
					{
						result = index;
					}
					else
					{
						result = index - 1;
					}
					break;
				}
				
				// Reached only when this value was smaller than the requested one, so a full pass
				// without a break leaves the last index.
				result = allData.length - 1;
			}
		}
		return result;
	}
	
	public float getAllDataFloatByIndex(final int index)
	{
		// Throws NumberFormatException for non-numeric text and ArrayIndexOutOfBoundsException for
		// an index outside allData.
		return Float.parseFloat(allData[index]);
	}
	
	public String getAllDataStringByIndex(final int index)
	{
		String retval = "";
		
		// A null entryID makes this switch throw NullPointerException.
		switch (entryID)
		{
			case OCOV_OCGenie:
				// Only OCGenie with units "G" shows the raw text; any other OCGenie falls through
				// to the LEDAll case and reads as Enable or Disable.
				if (getUnits().equals("G"))
				{
					retval = allData[index];
					break;
				}
				
			case OCOV_LEDAll:
				// Only index 1 means enabled; index 0 and every other index read Disable.
				retval = (index == 1? 
							enabled
							: disabled);
				break;

			case OCOV_CPUFanControl:
			case OCOV_CPUFan2Control:
			case OCOV_SYSFan1Control:
			case OCOV_SYSFan2Control:
			case OCOV_SYSFan3Control:
			case OCOV_SYSFan4Control:
			case OCOV_SYSFan5Control:
			{
				// Fan choices come from the index itself rather than from allData: 0, 1 and 2 map
				// to fixed percentages, and any other index, negative included, reads Auto.
				switch (index)
				{
					case 0:
					{
						retval = "50%";	
						break;
					}
					case 1:
					{
						retval = "75%";
						break;
					}
					case 2:
					{
						retval = "100%";
						break;
					}
					default:
					{
						retval = auto;
						break;
					}
				}
				break;
			}
			
			case OCOV_Channel:
			{
				// Here the stored text, not the index, is the channel code; it must parse as an
				// integer, and codes outside 1..10 show "-".
				int channel = Integer.parseInt(allData[index]);
				switch (channel)
				{
					case 1:
					{
						retval = "1";
						break;
					}
					case 2:
					{
						retval = "2";
						break;
					}
					case 3:
					{
						retval = "3";
						break;
					}
					case 4:
					{
						retval = "4";
						break;
					}
					case 5:
					{
						retval = "All";
						break;
					}
					case 6:
					{
						retval = "A";
						break;
					}
					case 7:
					{
						retval = "B";
						break;
					}
					case 8:
					{
						retval = "C";
						break;
					}
					case 9:
					{
						retval = "D";
						break;
					}
					case 10:
					{
						retval = "AB";
						break;
					}
					default:
					{
						retval = "-";
						break;
					}
				}
				
				break;
			}
				
			case OCOV_Vol1:
			case OCOV_Vol2:
			case OCOV_Vol3:
			case OCOV_Vol4:
			case OCOV_Vol5:
			case OCOV_Vol6:
			{
				// Voltages read Auto at exactly zero or at -1 and below, so a value such as -0.5
				// is still formatted.
				if (getAllDataFloatByIndex(index) <= -1f || getAllDataFloatByIndex(index) == 0f)
				{
					retval = auto;
				}
				else
				{
					// With the default empty format, String.format returns an empty string.
					retval = String.format(format, getAllDataFloatByIndex(index));
				}
				break;
			}
			default:
			{
				// For types other than the offsets, zero or negative reads Auto; for the six
				// VolOffset types it shows the fixed zero text instead, so a negative offset also
				// reads 0.0000.
				if (getAllDataFloatByIndex(index) <= 0f && 
					(!(	entryID == Entry_Type.OCOV_VolOffset1 ||
						entryID == Entry_Type.OCOV_VolOffset2 ||
						entryID == Entry_Type.OCOV_VolOffset3 ||
						entryID == Entry_Type.OCOV_VolOffset4 ||
						entryID == Entry_Type.OCOV_VolOffset5 ||
						entryID == Entry_Type.OCOV_VolOffset6)))
				{
					retval = auto;
				}
				else
				{
					if (getAllDataFloatByIndex(index) <= 0f)
						retval = zero;
					else
						retval = String.format(format, getAllDataFloatByIndex(index));
				}
				break;
			}
		}
		return retval;
	}
	
	public void Decrement()
	{
		// At the limit nothing changes and isDirty keeps its value; with minLimit 0 and
		// currentData 0, this call does nothing.
		if (currentData > getMinLimit())
		{
			--currentData;
			isDirty = true;
		}
	}
	
	public void Increment()
	{
		if (currentData < getMaxLimit())
		{
			++currentData;
			isDirty = true;
		}
	}
			
	public void setDefaultData()
	{
		// A default outside minLimit..maxLimit is ignored, leaving currentData and isDirty
		// unchanged.
		if (defaultData >= getMinLimit() && defaultData <= getMaxLimit())
		{
			currentData = defaultData;
			this.isDirty = true;
		}
		
	}
}
