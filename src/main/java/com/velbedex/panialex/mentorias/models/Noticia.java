/*
 * News item with id, title, body, date, category id, a destacado string, vote counts, image,
 * votado flag, vote type, and YouTube and PDF strings. Every field except tipo_voto has both a
 * getter and a setter.
 */
package com.velbedex.panialex.mentorias.models;

public class Noticia
{
    int id;
    String titulo;
    String detalle;
    String fecha;
    /**
     * Category id, which lets an item be matched to a Categorias cat_id.
     */
    int categoria_noticia_id;
    String destacado;
    /**
     * Positive and negative vote counts live in separate fields, each with its own setter, so one
     * can change without the other.
     */
    int v_positivo;
    int v_negativo;
    String imagen;
    /**
     * An int flag, stored apart from the vote's type in tipo_voto.
     */
    int votado;
    String tipo_voto;
    String youtube;
    String pdf;

    public int getId() {
        return id;
    }

    public void setId(int ve_id) {
        this.id = ve_id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String ve_titulo) {
        this.titulo = ve_titulo;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String ve_detalle) {
        this.detalle = ve_detalle;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String ve_fecha) {
        this.fecha = ve_fecha;
    }

    public int getCategoria_noticia_id() {
        return categoria_noticia_id;
    }

    public void setCategoria_noticia_id(int ve_categoria_noticia_id) {
        this.categoria_noticia_id = ve_categoria_noticia_id;
    }

    public String getDestacado() {
        return destacado;
    }

    public void setDestacado(String ve_destacado) {
        this.destacado = ve_destacado;
    }

    public int getV_positivo() {
        return v_positivo;
    }

    public void setV_positivo(int ve_v_positivo) {
        this.v_positivo = ve_v_positivo;
    }

    public int getV_negativo() {
        return v_negativo;
    }

    public void setV_negativo(int ve_v_negativo) {
        this.v_negativo = ve_v_negativo;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String ve_imagen) {
        this.imagen = ve_imagen;
    }

    public int getVotado() {
        return votado;
    }

    public void setVotado(int ve_votado) {
        this.votado = ve_votado;
    }
    /**
     * tipo_voto has no setter, so code outside this package can only read it.
     */
    public String getTipo_voto() { return tipo_voto; }

    public String getYoutube() {
        return youtube;
    }

    public String getPdf() {
        return pdf;
    }

    /**
     * Both setters take the value as given. The strings are stored with no check.
     */
    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

}
