/*
 * Gson fills these four fields of one entry; there are only getters, so nothing changes them after
 * parsing.
 */
package com.velbedex.panialex.mentorias.models;

/**
 * An entry of Usuario.emprendedores, filled by Gson.
 */
public class Emprendedor
{
    int id;
    String nombre;
    String apellido;
    String img_perfil;

    public int getId(){return id;}
    public String getNombre(){return nombre;}
    public String getApellido(){return apellido;}
    public String getImg_perfil(){return img_perfil;}
}
