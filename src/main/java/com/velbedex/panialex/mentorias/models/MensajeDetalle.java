/*
 * One entry within a message: id, user id, date, text, file name, visto flag, meeting-request
 * value, meeting state and title, all set by the constructor.
 */
package com.velbedex.panialex.mentorias.models;

public class MensajeDetalle {

    int id;
    int user_id;
    String fecha;
    String texto;
    String file_name;
    int visto;
    /**
     * Held as an int, while the matching state is the estadoReunion String.
     */
    int solicitud_reunion;
    String estadoReunion;
    String titulo;

    /**
     * Arguments are positional. After construction only estadoReunion can be changed from outside
     * this package.
     */
    public MensajeDetalle(int ve_id, int ve_user_id, String ve_fecha, String ve_texto, String ve_file_name, int ve_visto, int ve_solicitud_reunion, String ve_estadoReunion, String ve_titulo){
        this.id =  ve_id;
        this.user_id = ve_user_id;
        this.fecha = ve_fecha;
        this.texto = ve_texto;
        this.file_name = ve_file_name;
        this.visto = ve_visto;
        this.solicitud_reunion = ve_solicitud_reunion;
        this.estadoReunion = ve_estadoReunion;
        this.titulo = ve_titulo;
    }

    public int getId() {
        return id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTexto() {
        return texto;
    }

    public String getFile_name() {
        return file_name;
    }

    public int getVisto() {
        return visto;
    }

    public int getSolicitud_reunion(){ return solicitud_reunion;}

    /**
     * Returns titulo.
     */
    public String getTxtTitulo(){
        return titulo;
    }

    public String getEstadoReunion(){
        return estadoReunion;
    }

    /**
     * Overwrites the meeting state set by the constructor. This is the only field that can change
     * after construction.
     */
    public void setEstadoReunion(String ve_estadoReunion){
        this.estadoReunion = ve_estadoReunion;
    }
}
