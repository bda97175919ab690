/*
 * Record of one answered proforma detail for a user: the proforma, detail and group ids, the field
 * type, both titles, up to five answers, fecha, mentoria_nro and agenda_id. It has no getters or
 * setters, so its values are read only by package code or reflection.
 */
package com.velbedex.panialex.mentorias.models;

public class ProformaHistorico {
    int id;
    int user_id;
    int proforma_id;
    int proforma_detalle_id;
    int proforma_grupo_id;
    String tipo_campo;
    String titulo_proforma;
    String titulo_proforma_detalle;
    String resp1;
    String resp2;
    String resp3;
    String resp4;
    String resp5;
    String fecha;
    int mentoria_nro;

    /**
     * Copies every argument into its field; id is the one field left unset and stays 0.
     */
    public ProformaHistorico(int user_id, int proforma_id, int proforma_detalle_id, int proforma_grupo_id, String tipo_campo, String titulo_proforma, String titulo_proforma_detalle, String resp1, String resp2, String resp3, String resp4, String resp5, String fecha, int mentoria_nro, int agenda_id) {
        this.user_id = user_id;
        this.proforma_id = proforma_id;
        this.proforma_detalle_id = proforma_detalle_id;
        this.proforma_grupo_id = proforma_grupo_id;
        this.tipo_campo = tipo_campo;
        this.titulo_proforma = titulo_proforma;
        this.titulo_proforma_detalle = titulo_proforma_detalle;
        this.resp1 = resp1;
        this.resp2 = resp2;
        this.resp3 = resp3;
        this.resp4 = resp4;
        this.resp5 = resp5;
        this.fecha = fecha;
        this.mentoria_nro = mentoria_nro;
        this.agenda_id = agenda_id;
    }

    int agenda_id;

}
