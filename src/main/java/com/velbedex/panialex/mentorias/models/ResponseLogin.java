/*
 * Mutable login reply holding a message and the user id, which stays 0 until setUserId is called.
 */
package com.velbedex.panialex.mentorias.models;

public class ResponseLogin {
    String msg;
    int userId;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String ve_msg) {
        msg = ve_msg;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int ve_userId) {
        userId = ve_userId;
    }
}
