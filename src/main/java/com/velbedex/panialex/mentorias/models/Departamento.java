/*
 * Department record with an id and a name, exposed only through getters.
 */
package com.velbedex.panialex.mentorias.models;

public class Departamento {
    int id;
    String nombre;

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }
}
