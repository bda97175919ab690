/*
 * Receives the result and message from MensajeDetalleViewModel.agendaRechazar.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface GenericCallbackRechazar {
    void CallbackRechazarLoaded(Object obj, String msg);
}
