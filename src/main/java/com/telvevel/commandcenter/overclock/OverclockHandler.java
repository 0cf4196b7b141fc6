/*
 * Builds a list of OverclockEntry objects from the SAX events of an XML document. startElement
 * clears the text buffer and records which field the element names, and characters collects that
 * element's text. endElement then parses the text into that field of the entry being read, and it
 * adds the entry to the list when its OCOVEntry element closes. Errors, whether reported by
 * message elements or thrown while parsing a value, go through setError, which flags the first
 * collected entry and puts the message in its label. getEntries returns the list once parsing is
 * done.
 */
package com.telvevel.commandcenter.overclock;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OverclockHandler extends DefaultHandler
{
	private static final String CLASSTAG = OverclockHandler.class.getSimpleName();
	private static final String ENTRY = "OCOVEntry";
	private static final String ERROR = "error";
	
	private boolean startEntry;
	/**
	 * Entry being filled, replaced at each OCOVEntry start tag; before the first one it is null,
	 * and field text then throws inside the try below and is caught.
	 */
	private OverclockEntry entry;
	private StringBuilder charactersBuffer = new StringBuilder();
	private final Context context;
	private final ArrayList<OverclockEntry> entries;
	private ValueType valueType;
	/**
	 * Nothing in this class assigns it, so it stays 0.
	 */
	private int index;
	
	
	private enum ValueType
	{
		UNKNOWN, LABEL, UNITS, FORMAT, DATA, CURRENTDATA, MINLIMIT, MAXLIMIT, ALLDATA, GROUP, ID, DEFAULT, MESSAGE, INNERMESSAGE
	}
	

	public OverclockHandler(Context context)
	{
		this.context = context;
		this.entries = new ArrayList<OverclockEntry>();
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		if (localName.equals(ENTRY))
		{
			entry = new OverclockEntry();
		}
		else if (localName.equals(ERROR))
		{
			// An error element adds a blank entry at once, so when it comes first the later
			// message lands on that entry.
			entries.add(new OverclockEntry());
		}
		
		startEntry = true;
		
		if (startEntry)
		{
			// Clearing at every start tag means that when an element ends, the buffer holds only
			// the text received since the latest start tag.
			charactersBuffer.delete(0, charactersBuffer.length());
			if (localName.equals("name"))
			{
				valueType = ValueType.LABEL;
			}
			else if (localName.equals("units"))
			{
				valueType = ValueType.UNITS;
			}
			else if (localName.equals("format"))
			{
				valueType = ValueType.FORMAT;
			}
			else if (localName.equals("data"))
			{
				valueType = ValueType.DATA;
			}
			else if (localName.equals("currentData"))
			{
				valueType = ValueType.CURRENTDATA;
			}
			else if (localName.equals("minLimit"))
			{
				valueType = ValueType.MINLIMIT;
			}
			else if (localName.equals("maxLimit"))
			{
				valueType = ValueType.MAXLIMIT;
			}
			else if (localName.equals("allData"))
			{
				valueType = ValueType.ALLDATA;
			}
			else if (localName.equals("group"))
			{
				valueType = ValueType.GROUP;
			}
			else if (localName.equals("id"))
			{
				valueType = ValueType.ID;
			}
			else if (localName.equals("default"))
			{
				valueType = ValueType.DEFAULT;
			}
			else if (localName.equals("message"))
			{
				valueType = ValueType.MESSAGE;
			}
			else if (localName.equals("innerMessage"))
			{
				valueType = ValueType.INNERMESSAGE;
			}
			else
				valueType = ValueType.UNKNOWN;
		}
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (localName.equals(ENTRY))
		{
			// Entries join the list only here, so an entry whose tag never closes is not listed.
			entries.add(entry);
			startEntry = false;
		}
		else if (startEntry)
		{
			try
			{
				switch (valueType)
				{
					case LABEL:
					{
						entry.setLabel(charactersBuffer.toString());
						break;
					}
					case UNITS:
					{
						entry.setUnits(charactersBuffer.toString());
						break;
					}
					case FORMAT:
					{
						entry.setFormat(charactersBuffer.toString());
						break;
					}
					case DATA:
					{
						// Integer.parseInt rejects empty text or surrounding whitespace, and the
						// catch below turns that into an error on the first entry.
						entry.setData(Integer.parseInt(charactersBuffer.toString()));
						break;
					}
					case CURRENTDATA:
					{
						entry.setCurrentData(Integer.parseInt(charactersBuffer.toString()));
						break;
					}
					case MINLIMIT:
					{
						entry.setMinLimit(Integer.parseInt(charactersBuffer.toString()));
						break;
					}
					case MAXLIMIT:
					{
						entry.setMaxLimit(Integer.parseInt(charactersBuffer.toString()));
						break;
					}
					case ALLDATA:
					{
						entry.setAllData(charactersBuffer.toString());
						break;
					}
					case GROUP:
					{
						entry.setGroup(Integer.parseInt(charactersBuffer.toString()));
						break;
					}
					case ID:
					{
						// An id outside the enum's range throws ArrayIndexOutOfBoundsException,
						// which the same catch handles.
						entry.setEntryID(OverclockEntry.Entry_Type.values()[Integer.parseInt(charactersBuffer.toString())]);
						break;
					}
					case DEFAULT:
					{
						entry.setDefaultData(Integer.parseInt(charactersBuffer.toString()));
						break;
					}
					case MESSAGE:
					{
						setError(charactersBuffer.toString());
						break;
					}
					case INNERMESSAGE:
					{
						// Prefixes the message with the first entry's label; with no entries yet,
						// get throws and the catch records that exception's message instead, and
						// this case then falls through to UNKNOWN, which only breaks.
						setError(entries.get(index).getLabel() + " ; " + charactersBuffer.toString());
					}
					case UNKNOWN:
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				Log.d("Debug", "Debug : " + (entry != null ? entry.getLabel() : null));
				// getMessage can return null, and the flagged entry's label then becomes null.
				setError(e.getMessage());
				e.printStackTrace();
			}
		}
		// An enclosing element, such as error, ends with no text of its own.
		valueType = ValueType.UNKNOWN;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (charactersBuffer != null)
		{
			// SAX may deliver one text node in several calls, so chunks are appended rather than
			// replacing the buffer.
			for (int i = start; i < start + length; i++)
			{
				charactersBuffer.append(ch[i]);
			}
		}
	}
	
	public ArrayList<OverclockEntry> getEntries()
	{
		// Returns the list object itself, so later changes to it are shared with the caller.
		return entries;
	}
	
	/**
	 * Marks the first entry as an error and replaces its label with the message. With no entry in
	 * the list yet, the entry being read, which becomes the first, carries it; entries stay at the
	 * index of their id.
	 */
	private void setError(String msg)
	{
		OverclockEntry first = entries.isEmpty() ? entry : entries.get(0);
		if (first != null)
		{
			first.setIsError(true);
			first.setLabel(msg);
		}
	}
	
	private void clearError()
	{
		// Throws IndexOutOfBoundsException when no entry has been collected.
		entries.get(0).setIsError(false);
	}
	
	@SuppressWarnings("unused")
	private String getAttributeValue(String attName, Attributes atts)
	{
		String result = null;
		// Returns the value of the first attribute whose local name matches, or null when none
		// does.
		for (int i = 0; i < atts.getLength(); i++)
		{
			String thisAtt = atts.getLocalName(i);
			if (attName.equals(thisAtt))
			{
				result = atts.getValue(i);
				break;
			}
		}
		return result;
	}
}
