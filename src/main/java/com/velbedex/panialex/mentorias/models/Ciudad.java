/*
 * City record with its id, the id of its Departamento and a name, readable only through getters.
 */
package com.velbedex.panialex.mentorias.models;

public class Ciudad {
    int id;
    int departamento_id;
    String nombre;

    public int getId() {
        return id;
    }

    public int getDepartamento_id() {
        return departamento_id;
    }

    public String getNombre() {
        return nombre;
    }
}
