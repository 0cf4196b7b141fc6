/*
 * Holds one label and value pair of hardware information, with a group number that picks its page.
 * When isError is set, the label holds the error message instead.
 */
package com.telvevel.commandcenter.information;

/**
 * One line of mainboard (group 1) or CPU (group 2) information.
 */
public class InformationInfoEntry {
    private String label = "";
    private String info = "";
    /**
     * Stays -1 until a setter stores a group, a value that matches neither page group.
     */
    private int group = -1;
    private boolean isError;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public boolean getIsError() {
        return isError;
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }
}
