/*
 * Carries a pen battery reading as text, along with a charging flag. The flag is a boxed Boolean
 * that may be null, and unboxing a null into a boolean throws NullPointerException.
 */
package com.syvovik.huiban.penlibrary.data;

public class PenBatteryBean {
    private String penBattery;//笔电量
    private Boolean bIsCharging;


    public String getPenBattery() {
        return penBattery;
    }

    public void setPenBattery(String penBattery) {
        this.penBattery = penBattery;
    }

    public Boolean getbIsCharging() {
        return bIsCharging;
    }

    public void setbIsCharging(Boolean bIsCharging) {
        this.bIsCharging = bIsCharging;
    }

    public PenBatteryBean(String penBattery, Boolean bIsCharging) {
        this.penBattery = penBattery;
        this.bIsCharging = bIsCharging;
    }

    public PenBatteryBean() {
    }
}
