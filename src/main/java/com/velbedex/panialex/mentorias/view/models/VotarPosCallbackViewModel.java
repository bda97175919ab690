/*
 * Gets the P vote's result plus the caller's ve_Cabecera_Detalle and ve_pos, echoed back.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface VotarPosCallbackViewModel {
    void CallbackVotarPosLoaded(Object dato, String ve_Cabecera_Detalle, int ve_pos);
}
