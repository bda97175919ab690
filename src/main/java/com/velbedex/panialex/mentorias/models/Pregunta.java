/*
 * FAQ-style entry with id, title, body, date, an orden value, vote counts, votado flag and vote
 * type. Only the vote counts, votado and tipo_voto have setters.
 */
package com.velbedex.panialex.mentorias.models;

public class Pregunta
{
    int id;
    String titulo;
    String detalle;
    String fecha;
    /**
     * The int orden value, exposed only through getOrden.
     */
    int orden;
    int v_positivo;
    int v_negativo;
    int votado;
    String tipo_voto;

    public int getId(){return id;}
    public String getTitulo(){return titulo;}
    public String getDetalle(){return detalle;}
    public String getFecha(){return fecha;}
    public int getOrden(){return orden;}
    public int getV_positivo(){return v_positivo;}
    public int getV_negativo(){return v_negativo;}
    /**
     * The vote counts are set independently, so the caller keeps them consistent with votado and
     * tipo_voto.
     */
    public void setV_positivo(int ve_v_positivo){v_positivo = ve_v_positivo;}
    public void setV_negativo(int ve_v_negativo){v_negativo = ve_v_negativo;}
    public int getVotado(){return votado;}
    public void setVotado(int ve_votado){votado = ve_votado;}
    public String getTipo_voto() {
        return tipo_voto;
    }

    public void setTipo_voto(String tipo_voto) {
        this.tipo_voto = tipo_voto;
    }
}
