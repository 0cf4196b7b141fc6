/*
 * Parses monitor XML with SAX into a list of MonitorEntry objects. startElement starts a new entry
 * on each MonitorEntry tag and picks which field the next text fills. characters writes the text
 * collected so far into that field, and endElement appends the finished entry. Error text from
 * message or innerMessage elements, and any field that fails to parse, goes into the first list
 * entry through setError. getEntries returns the live list, so read it after parsing ends.
 */
package com.telvevel.commandcenter.monitor;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MonitorHandler extends DefaultHandler 
{
	private static final String CLASSTAG = MonitorHandler.class.getSimpleName();
	
	private static final String ENTRY = "MonitorEntry";
	private static final String ERROR = "error";
	private final Context context;
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private boolean startEntry;
	private int index;
	private final ArrayList<MonitorEntry> entries;
	private MonitorEntry entry;
	private ValueType valueType;
	private final StringBuilder charactersBuffer = new StringBuilder();
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	public MonitorHandler(Context context) {
		super();
		this.context = context;
		entries = new ArrayList<MonitorEntry>();
	}
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		// Matching uses localName, which SAX fills only when the parser is namespace aware.
		if (localName.equals(ENTRY)) {
			entry = new MonitorEntry();
		} else if (localName.equals(ERROR)) {
			// add the one empty object
			entries.add(new MonitorEntry());
		}
		
		// Set on every start tag, not only MonitorEntry, so the check below always passes and text
		// of any element is handled.
		startEntry = true;
		// Clearing the buffer here keeps one element's text from prefixing the next element's
		// text.
		charactersBuffer.setLength(0);
				
		if (startEntry) 
		{
			if (localName.equals("name")) {
				valueType = ValueType.NAME;
			} else if (localName.equals("units")) {
				valueType = ValueType.UNITS;
			} else if (localName.equals("format")) {
				valueType = ValueType.FORMAT;
			} else if (localName.equals("data")) {
				valueType = ValueType.DATA;
	        } else if (localName.equals("group")) {
	        	valueType = ValueType.GROUP;
			} else if (localName.equals("id")) {
				valueType = ValueType.ENTRYID;
			} else if (localName.equals("message")) {
				valueType = ValueType.MESSAGE;
			} else if (localName.equals("innerMessage")) {
				valueType = ValueType.INNERMESSAGE;
			} else {
				valueType = ValueType.UNKNOWN;
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equals(ENTRY)) {
			// The entry joins the list only at its closing tag.
			entries.add(entry);
			
			startEntry = false;
		}
		// Text after a closing tag, such as indentation, belongs to no field.
		valueType = ValueType.UNKNOWN;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (ch == null) {
			return;
		}
		
		// One text node can arrive in several chunks. The buffer accumulates them, and each call
		// rewrites the field with all text so far, e.g. "12" then ".5" sets data to 12, then 12.5.
		final String chString = charactersBuffer.append(ch, start, length).toString();
		
		if (startEntry) 
		{
			try {
				// Field text that appears before any MonitorEntry leaves entry null; the resulting
				// exception is caught and recorded as an error.
				switch (valueType) {					
	    			case NAME:
	    				entry.setLabel(chString);
	    				break;    				
	    			case UNITS:
	    				entry.setUnits(chString);
	    				break;
	    			case FORMAT:
	    				entry.setFormat(chString);
	    				break;
	    			case DATA:
	    				// A number that fails to parse, including a partial chunk, goes to the
	    				// catch and marks the first entry as an error.
	    				entry.setData(Float.parseFloat(chString));
	    				break;
	                case GROUP:
	                	entry.setGroup(Integer.parseInt(chString));
	                    break;
	    			case ENTRYID:
	    				entry.setEntryID(Integer.parseInt(chString));
	    				break;
	    			case MESSAGE:
	    				setError(chString);
	    				break;
	    			case INNERMESSAGE:
	    				// index stays 0, so the first entry's label, usually the message text, is
	    				// joined to the inner text: "Timeout" and "read failed" give "Timeout ;
	    				// read failed". With no entries, get throws and the catch records its
	    				// message.
	    				setError(entries.get(index).getLabel() + " ; " + chString);
	    				break;
	    			case UNKNOWN:
	    				break;
	            }
			} catch (Exception e) {
				setError(e.getMessage());				
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Returns the internal list itself, not a copy; MonitorActivity keeps it as its entries.
     */
    public ArrayList<MonitorEntry> getEntries() {
        return entries;
    }
    
    /**
     * Errors always go to the first entry, replacing its label; later errors overwrite earlier
     * ones. With no entry yet, an empty one is added to carry the error.
     */
    private void setError(String msg) {
    	if (entries.isEmpty())
    		entries.add(new MonitorEntry());
    	entries.get(0).setIsError(true);
    	entries.get(0).setLabel(msg);
    }
    
    private void clearError() {
    	entries.get(0).setIsError(false);
    }
    
    private String getAttributeValue(String attName, Attributes atts)
    {
    	String result = null;
    	
    	for (int i=0; i < atts.getLength(); i++)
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
	
	/**
	 * UNKNOWN marks text that no field receives.
	 */
	private enum ValueType {
		UNKNOWN, NAME, UNITS, FORMAT, DATA, GROUP, ENTRYID, MESSAGE, INNERMESSAGE
	}
}
