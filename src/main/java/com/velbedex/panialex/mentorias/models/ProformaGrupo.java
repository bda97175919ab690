/*
 * Read-only group record with id, titulo, order, mentoria_nro, emprendedor_id, nombre_emprendedor
 * and nombre_mentor. Its package-private fields have no setters or constructor, so only package
 * code or reflection assigns them.
 */
package com.velbedex.panialex.mentorias.models;

public class ProformaGrupo {
    int id;
    String titulo;
    int order;
    int mentoria_nro;

    public int getMentoria_nro() {
        return mentoria_nro;
    }

    public int getEmprendedor_id() {
        return emprendedor_id;
    }

    public String getNombre_emprendedor() {
        return nombre_emprendedor;
    }

    public String getNombre_mentor() {
        return nombre_mentor;
    }

    int emprendedor_id;
    String nombre_emprendedor;
    String nombre_mentor;

    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public int getOrder() {
        return order;
    }
}
