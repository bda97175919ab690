/*
 * Forum topic with its title, text, dates, author, vote counts, votado flag, vote type, reply
 * count and author image. It has no constructor or setters, so fields not filled by code in this
 * package stay 0 or null.
 */
package com.velbedex.panialex.mentorias.models;

public class ForoTema
{
    int id;
    String titulo;
    String texto;
    String fecha;
    int user_id;
    int v_positivo;
    int v_negativo;
    int votado;
    String user_name;
    /**
     * A second date string, distinct from fecha and returned by getFecha_detalle.
     */
    String fecha_detalle;
    int respuestas;
    String user_img;
    String tipo_voto;

    public int getId(){return id;}
    public String getTitulo(){return titulo;}
    public String getTexto(){return texto;}
    public String getFecha(){return fecha;}
    public int getUser_id(){return user_id;}
    public int getV_positivo(){return v_positivo;}
    public int getV_negativo(){return v_negativo;}
    public int getVotado(){return votado;}
    public String getUser_name(){return user_name;}
    public int getRespuestas(){return respuestas;}
    public String getFecha_detalle() {return fecha_detalle; }
    public String getUser_img(){return user_img;}
    public String getTipo_voto(){return tipo_voto;}
}
