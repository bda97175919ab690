/*
 * Receives a view model's result as an untyped object, possibly null, plus a message.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface GenericCallback {
    void CallbackLoaded(Object obj, String msg);
}
