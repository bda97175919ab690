/*
 * Carries nuevo_mensaje; Check_mensaje also places error text in it when a request fails.
 */
package com.velbedex.panialex.mentorias.models;

public class ResponseChkMsg {
    String nuevo_mensaje;

    public ResponseChkMsg(String nuevo_mensaje) {
        this.nuevo_mensaje = nuevo_mensaje;
    }

    public String getNuevo_mensaje() {
        return nuevo_mensaje;
    }
}
