/*
 * Receives the result of a profile load or update: the data on success, or null together with an
 * error message.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface UserProfileCallback {

    void UserProfileLoaded(Object resp, String errorMessage);

}
