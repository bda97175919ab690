/*
 * Wraps the array of Categorias that makes up the cover.
 */
package com.velbedex.panialex.mentorias.models;

public class Portada {
    Categorias[] categorias;

    public Categorias[] getCategorias() {
        return categorias;
    }

    public void setCategorias(Categorias[] ve_categorias) {
        // Stores the given array itself, not a copy.
        this.categorias = ve_categorias;
    }
}
