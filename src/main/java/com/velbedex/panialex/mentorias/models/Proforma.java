/*
 * Holds one user's proforma entry: ids, start date, state, group and order values, due date, user
 * name and image, a nested ProformaInfo, and an agenda id and title. It is read-only through
 * getters.
 */
package com.velbedex.panialex.mentorias.models;

public class Proforma
{
    int id;
    int user_id;
    /**
     * Kept apart from id, and read through getProforma_id.
     */
    int proforma_id;
    String fecha_inicio;
    String estado;
    int grupo_id;
    /**
     * Two order values, one within the group and one for the proforma, held as separate ints.
     */
    int grupo_orden;
    int proforma_orden;
    String vencimiento;
    String user_name;
    String user_img;
    ProformaInfo proforma_info;
    int agenda_id;
    String titulo_agenda;


    public int getId(){return id;}
    public int getUser_id(){return user_id;}
    public int getProforma_id(){return proforma_id;}
    public String getFecha_inicio(){return fecha_inicio;}
    public String getEstado(){return estado;}
    public int getGrupo_id(){return grupo_id;}
    public int getGrupo_orden(){return grupo_orden;}
    public int getProforma_orden(){return proforma_orden;}
    public String getVencimiento(){return vencimiento;}
    public String getUser_name(){return user_name;}
    public String getUser_img(){return user_img;}
    /**
     * Returns the nested ProformaInfo itself, so changes made through it show up on this Proforma.
     */
    public ProformaInfo getProforma_info(){return proforma_info;}
    public int getAgenda_id(){return agenda_id;}
    public String getTitulo_agenda(){return  titulo_agenda;}
}
