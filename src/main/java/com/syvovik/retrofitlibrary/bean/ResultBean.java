/*
 * Holds the code and msg of an API answer and decides success from code alone.
 */
package com.syvovik.retrofitlibrary.bean;

/**
 * Envelope of every API answer: {code, msg, data}; code "200" is success.
 */
public class ResultBean {
    public static final String SUCCESS_CODE = "200";

    protected String code;
    protected String msg;

    /**
     * An exact string match, so a null code or "0200" gives false.
     */
    public static boolean isSuccess(String code) {
        return SUCCESS_CODE.equals(code);
    }

    public boolean isSuccess() {
        return isSuccess(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
