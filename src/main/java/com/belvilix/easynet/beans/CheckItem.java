package com.belvilix.easynet.beans;

/**
 * One step row of the check screen. isFinish is the step's result code (9 while it runs);
 * isTesting is true while the step runs.
 */
public class CheckItem {
    private String name;
    private int isFinish;
    private boolean isTesting;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsFinish() {
        return isFinish;
    }

    public void setIsFinish(int isFinish) {
        this.isFinish = isFinish;
    }

    public boolean getIsTesting() {
        return isTesting;
    }

    public void setIsTesting(boolean isTesting) {
        this.isTesting = isTesting;
    }
}
