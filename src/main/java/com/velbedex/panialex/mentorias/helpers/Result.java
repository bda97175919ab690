package com.velbedex.panialex.mentorias.helpers;

/**
 * Reply of the multipart calls; "ok" means success.
 */
public class Result {
    String msg;

    public String getMsg() {
        return msg;
    }
}
