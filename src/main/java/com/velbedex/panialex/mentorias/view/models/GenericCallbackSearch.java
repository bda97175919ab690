/*
 * Receives a page of search results, or null, from ForoTemasViewModel.search.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface GenericCallbackSearch {
    void CallbackLoadedSearch(Object obj, String msg);
}
