/*
 * Mutable value object for one proforma detail: its title, instructions, field type, owning
 * proforma and agenda ids, and up to five answer strings resp1 through resp5. The constructor
 * fills the descriptive fields. Afterwards id, the answers and titulo can be changed through
 * setters. proforma_detalle_id, titulo_proforma and titulo_proforma_detalle have no setter, so
 * they stay 0 or null unless package code or reflection assigns them.
 */
package com.velbedex.panialex.mentorias.models;

public class ProformaDetalle {
    int id;
    int proforma_detalle_id;
    String resp1;
    String resp2;
    String resp3;
    String resp4;
    String resp5;
    String titulo_proforma;
    String titulo_proforma_detalle;
    String titulo;
    String instrucciones;
    int proforma_id;
    String tipo_campo;

    public int getAgenda_id() {
        return agenda_id;
    }

    public void setAgenda_id(int agenda_id) {
        this.agenda_id = agenda_id;
    }

    int agenda_id;

    /**
     * Maps ve_descripcion into instrucciones and ve_estado into tipo_campo; every answer starts as
     * null and id as 0.
     */
    public ProformaDetalle(int ve_proforma_id, String ve_titulo, String ve_descripcion, String ve_estado, int ve_agenda_id) {
        titulo = ve_titulo;
        instrucciones = ve_descripcion;
        proforma_id = ve_proforma_id;
        tipo_campo = ve_estado;
        agenda_id = ve_agenda_id;
    }

    public int getId() {
        return id;
    }

    public int getProforma_id() {
        return proforma_id;
    }

    public String getTipo_campo() {
        return tipo_campo;
    }

    public String getResp1() {
        return resp1;
    }

    public String getResp2() {
        return resp2;
    }

    public String getResp3() {
        return resp3;
    }

    public String getResp4() {
        return resp4;
    }

    public String getResp5 (){ return resp5;}

    public String getInstrucciones() {
        return instrucciones;
    }

    /**
     * Alias of getInstrucciones, returning the same field.
     */
    public String getDescripcion() {
        return instrucciones;
    }

    /**
     * Alias of getTipo_campo, so it returns the value passed to the constructor as ve_estado.
     */
    public String getEstado() {
        return tipo_campo;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getTitulo_proforma_detalle() {
        return titulo_proforma_detalle;
    }

    public int getProforma_detalle_id() {
        return proforma_detalle_id;
    }

    public void setResp1 (String ve_resp1){
        resp1 = ve_resp1;
    }

    public void setResp2 (String ve_resp2){
        resp2 = ve_resp2;
    }

    public void setResp3 (String ve_resp3){
        resp3 = ve_resp3;
    }

    public void setResp4 (String ve_resp4){
        resp4 = ve_resp4;
    }

    public void setResp5 (String ve_resp5){
        resp5 = ve_resp5;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

}
