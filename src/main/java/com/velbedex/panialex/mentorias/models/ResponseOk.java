/*
 * Single-message reply; the view models here also use it to carry error text.
 */
package com.velbedex.panialex.mentorias.models;

public class ResponseOk {
    String msg;

    public ResponseOk(String veMsg) {
        msg = veMsg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String veMsg) {
        msg = veMsg;
    }
}
