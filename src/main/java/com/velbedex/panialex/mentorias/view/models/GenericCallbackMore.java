/*
 * Receives the next page of topics, or null, from ForoTemasViewModel.fetchMore.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface GenericCallbackMore {
    void CallbackLoadedMore(Object obj, String msg);
}
