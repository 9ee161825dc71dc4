/*
 * Holds the value and msg strings a reply carries; both stay null until set.
 */
package com.brareto.mughasilprovider.Models;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    private String value;
    private String msg;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
