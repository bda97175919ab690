/*
 * Receives city results: a Ciudad array, a ResponseOk with error text, or null.
 */
package com.velbedex.panialex.mentorias.view.models;

public interface CiudadesCallback {
     void CiudadesLoaded(Object result, String err);
    
}
