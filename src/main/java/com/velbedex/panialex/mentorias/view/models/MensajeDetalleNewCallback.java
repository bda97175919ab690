/*
 * Receives the send result and message from MensajeDetalleNewViewModel.fetch.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface MensajeDetalleNewCallback {
    void CallbackMessageSend(Object obj, String msg);
}
