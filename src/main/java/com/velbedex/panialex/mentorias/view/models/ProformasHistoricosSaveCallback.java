/*
 * Receives a history save's server reply, or null together with an error message.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface ProformasHistoricosSaveCallback {

    void ProformasHistoricosLoaded(Object resp, String errorMessage);

}
