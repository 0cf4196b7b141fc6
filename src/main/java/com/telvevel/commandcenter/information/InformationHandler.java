/*
 * Parses an XML response with SAX into two lists: info entries (name, info and group) from
 * InfoEntry elements, and DIMM entries from DRAMEntry elements. startElement opens an entry,
 * clears the text buffer and records which field the coming text belongs to. characters writes the
 * buffered text into that field, and endElement appends the finished entry. Text of message and
 * innerMessage elements, and any exception while storing a field, goes through setError, which
 * flags the first entry of each list. Element names are matched on localName, so the parser must
 * report local names. Callers read the lists through the getters once parsing has finished.
 */
package com.telvevel.commandcenter.information;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InformationHandler extends DefaultHandler {
    private static final String CLASSTAG = InformationHandler.class.getSimpleName();

    private enum ValueType {
        UNKNOWN,
        NAME,
        INFO,
        GROUP,
        SLOT,
        TYPE,
        SIZE,
        MANUFACTURER,
        PARTNO,
        SPEED,
        MESSAGE,
        INNERMESSAGE
    }

    private static final String INFOENTRY = "InfoEntry";
    private static final String DRAMENTRY = "DRAMEntry";
    private static final String ERROR = "error";

    private final Context context;
    /**
     * Set at every start tag and cleared when an InfoEntry or DRAMEntry closes. characters ignores
     * text while it is false.
     */
    private boolean startEntry;
    /**
     * Never assigned, so it stays 0 and innerMessage always refers to the first info entry.
     */
    private int index;
    private ValueType valueType;
    private final ArrayList<InformationInfoEntry> entriesInfo;
    private final ArrayList<InformationDRAMEntry> entriesDRAM;
    private InformationInfoEntry entryInfo;
    private InformationDRAMEntry entryDRAM;
    /**
     * Collects an element's text, because SAX may deliver it in several characters calls. Each
     * call stores the whole text so far. For example, chunks "DDR" and "4" give setType("DDR") and
     * then setType("DDR4").
     */
    private final StringBuilder charactersBuffer = new StringBuilder();

    public InformationHandler(Context context){
        this.context = context;
        entriesInfo = new ArrayList<InformationInfoEntry>();
        entriesDRAM = new ArrayList<InformationDRAMEntry>();
    }

    @Override
    public void startDocument() throws SAXException { }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if(localName.equals(INFOENTRY)) {
            entryInfo = new InformationInfoEntry();
        }
        else if(localName.equals(DRAMENTRY)) {
            entryDRAM = new InformationDRAMEntry();
        }
        else if(localName.equals(ERROR)) {
            // An error element adds a blank info entry. This gives setError an entry to mark and
            // makes the activity treat the list as non-empty.
            entriesInfo.add(new InformationInfoEntry());
        }

        startEntry = true;
        charactersBuffer.setLength(0);

        if(startEntry == true){
            if (localName.equals("name")){
                valueType = ValueType.NAME;
            }
            else if (localName.equals("info")){
                valueType = ValueType.INFO;
            }
            else if (localName.equals("group")){
                valueType = ValueType.GROUP;
            }
            else if (localName.equals("slot")){
                valueType = ValueType.SLOT;
            }
            else if (localName.equals("type")){
                valueType = ValueType.TYPE;
            }
            else if (localName.equals("size")){
                valueType = ValueType.SIZE;
            }
            else if (localName.equals("manufacturer")){
                valueType = ValueType.MANUFACTURER;
            }
            else if (localName.equals("partNo")){
                valueType = ValueType.PARTNO;
            }
            else if (localName.equals("speed")){
                valueType = ValueType.SPEED;
            }
            else if (localName.equals("message")){
                valueType = ValueType.MESSAGE;
            }
            else if (localName.equals("innerMessage")){
                valueType = ValueType.INNERMESSAGE;
            }
            else{
                // Text of any element not listed above, including the entry wrappers themselves,
                // is ignored.
                valueType = ValueType.UNKNOWN;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException { }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals(INFOENTRY)){
            // Appends the object created by the matching start tag. Its fields were filled in by
            // characters in between.
            entriesInfo.add(entryInfo);
            startEntry = false;
        }
        else if (localName.equals(DRAMENTRY)){
            entriesDRAM.add(entryDRAM);
            startEntry = false;
        }
        // Text after a closing tag, such as indentation, belongs to no field.
        valueType = ValueType.UNKNOWN;
    }

    @Override
    public void characters(char ch[], int start, int length){
        if(ch != null){
            String chString = charactersBuffer.append(ch, start, length).toString();

            if(startEntry == true){
                try{
                    switch(valueType){
                        case NAME:
                            entryInfo.setLabel(chString);
                            break;
                        case INFO:
                            entryInfo.setInfo(chString);
                            break;
                        case GROUP:
                            // Text that is not a number throws NumberFormatException here. The
                            // exception is caught below and recorded through setError.
                            entryInfo.setGroup(Integer.parseInt(chString));
                            break;
                        case SLOT:
                            entryDRAM.setSlot(chString);
                            break;
                        case TYPE:
                            entryDRAM.setType(chString);
                            break;
                        case SIZE:
                            entryDRAM.setSize(chString);
                            break;
                        case MANUFACTURER:
                            entryDRAM.setManufacturer(chString);
                            break;
                        case PARTNO:
                            entryDRAM.setPartNo(chString);
                            break;
                        case SPEED:
                            entryDRAM.setSpeed(chString);
                            break;
                        case MESSAGE:
                            setError(chString);
                            break;
                        case INNERMESSAGE:
                            // With index at 0 this prefixes the first info entry's label. If that
                            // list is empty, get throws and the catch records the exception
                            // message instead.
                            setError(entriesInfo.get(index).getLabel() + " ; " + chString);
                            break;
                        default:
                            break;
                    }
                }catch(Exception e){
                    setError(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live list that parsing fills in, not a copy.
     */
    public ArrayList<InformationInfoEntry> getInfoEntries(){
        return entriesInfo;
    }

    public ArrayList<InformationDRAMEntry> getDRAMEntries(){
        return entriesDRAM;
    }

    /**
     * Marks the first entry of both lists. A list with no entry yet gets an empty one to carry the
     * error.
     */
    private void setError(String msg){
        if (entriesInfo.isEmpty()) entriesInfo.add(new InformationInfoEntry());
        if (entriesDRAM.isEmpty()) entriesDRAM.add(new InformationDRAMEntry());

        // The message goes into the info label and the DIMM type field. Entries after the first
        // keep their own data.
        entriesInfo.get(0).setIsError(true);
        entriesInfo.get(0).setLabel(msg);
        entriesDRAM.get(0).setIsError(true);
        entriesDRAM.get(0).setType(msg);
    }

    private void clearError(){
        // Requires both lists to hold at least one entry. get(0) throws otherwise.
        entriesInfo.get(0).setIsError(false);
        entriesDRAM.get(0).setIsError(false);
    }

    /**
     * Returns the value of the first attribute whose local name matches, or null if none does.
     */
    private String getAttributeValue(String attName, Attributes atts){

        String result = null;

        for (int i = 0; i < atts.getLength(); i++){
            String thisAtt = atts.getLocalName(i);

            if(attName.equals(thisAtt)){
                result = atts.getValue(i);
                break;
            }
        }

        return result;
    }
}
