package com.velbedex.panialex.mentorias.models;

/**
 * The proforma_info object of each Proforma, filled by Gson.
 */
public class ProformaInfo
{
    int id;
    String titulo;
    String descripcion;

    public int getId(){return id;}
    public String getTitulo(){return titulo;}
    public String getDescripcion(){return descripcion;}
}
