/*
 * Message summary: sender and receiver ids, names and images, date, title, text, file name, admin
 * sender id, a visto flag, a new-message count, a meeting-request value, and meeting and mentoring
 * states. Without a constructor or setters other than one, unfilled fields keep their defaults of
 * 0 or null.
 */
package com.velbedex.panialex.mentorias.models;

public class Mensaje {
    int id;
    int from_user_id;
    int to_user_id;
    String fecha;
    String titulo;
    String texto;
    String file_name;
    int from_admin_id;
    int visto;
    /**
     * Each line declares two fields of the same type, for the sender here and the receiver on the
     * next line.
     */
    String from_user_name, from_user_img;
    String to_user_name, to_user_img;
    int nuevo_mensaje, solicitud_reunion;
    String estado_reunion, estado_mentoria;

    public int getId() {
        return id;
    }

    public int getFrom_user_id() {
        return from_user_id;
    }

    public int getTo_user_id() {
        return to_user_id;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getTexto() {
        return texto;
    }

    public String getFile_name() {
        return file_name;
    }

    public int getFrom_admin_id() {
        return from_admin_id;
    }

    public int getVisto() {
        return visto;
    }

    public String getFrom_user_name() {
        return from_user_name;
    }

    public String getFrom_user_img() {
        return from_user_img;
    }

    public String getTo_user_name() {
        return to_user_name;
    }

    public String getTo_user_img() {
        return to_user_img;
    }

    public int getNuevo_mensaje() {
        return nuevo_mensaje;
    }

    /**
     * Returns solicitud_reunion.
     */
    public int getSolicitud_recunion(){ return solicitud_reunion;}
    public String getEstadoReunion(){
        return estado_reunion;
    }
    public String getEstadoMentoria() { return estado_mentoria; }
    /**
     * The only setter, so estado_reunion is the one field code outside this package can change.
     */
    public void setEstado_reunion(String estado_reunion) {
        this.estado_reunion = estado_reunion;
    }
}
