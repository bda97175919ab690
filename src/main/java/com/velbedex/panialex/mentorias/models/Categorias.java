/*
 * Holds one category: its id, its description and the array of Noticia items under it. Portada
 * carries an array of these.
 */
package com.velbedex.panialex.mentorias.models;

public class Categorias
{
    int cat_id;
    String descripcion;
    Noticia[] detalle;

    public Noticia[] getDetalle() {
        return detalle;
    }

    public void setDetalle(Noticia[] ve_detalle) {
        // Keeps the array passed in, not a copy, so later changes to that array show through
        // getDetalle.
        this.detalle = ve_detalle;
    }

    public int getCat_id() {
        return cat_id;
    }

    public void setCat_id(int ve_cat_id) {
        this.cat_id = ve_cat_id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String ve_descripcion) {
        this.descripcion = ve_descripcion;
    }
}
