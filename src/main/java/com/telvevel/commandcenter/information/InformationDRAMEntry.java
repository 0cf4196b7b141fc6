/*
 * Holds one memory module's details as text for the Memory page. Each string starts empty, so a
 * getter returns null only after a setter stores null, and isError starts false.
 */
package com.telvevel.commandcenter.information;

/**
 * One memory module (DIMM) as the Memory page shows it.
 */
public class InformationDRAMEntry {
    private String slot = "";
    private String type = "";
    private String size = "";
    private String manufacturer = "";
    private String partNo = "";
    private String speed = "";
    /**
     * When set, the type field carries the error message instead of a module type, as
     * InformationTest checks with the handler's first DRAM entry.
     */
    private boolean isError;

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getPartNo() {
        return partNo;
    }

    public void setPartNo(String partNo) {
        this.partNo = partNo;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public boolean getIsError() {
        return isError;
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }
}
