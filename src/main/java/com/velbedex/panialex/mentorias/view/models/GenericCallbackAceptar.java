/*
 * Receives the result and message from MensajeDetalleViewModel.agendaAceptar.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface GenericCallbackAceptar {
    void CallbackAceptarLoaded(Object obj, String msg);
}
