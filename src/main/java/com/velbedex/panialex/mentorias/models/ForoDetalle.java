/*
 * One forum entry: author id, name and image, text, date, positive and negative vote counts, a
 * votado flag with its tipo_voto, a title and a reply count. Only the vote-related fields can be
 * changed after construction.
 */
package com.velbedex.panialex.mentorias.models;

public class ForoDetalle
{
    int id;
    int foro_id;
    int user_id;
    String user_name;
    String texto;
    String fecha;
    int v_positivo;
    int v_negativo;
    /**
     * An int flag, kept separate from tipo_voto, which holds the vote's type as text.
     */
    int votado;
    String tipo_voto;

    String titulo;
    /**
     * A reply count, held beside the entry's own title.
     */
    int respuestas;

    String user_detalle_img;

    /**
     * Takes thirteen positional arguments, with runs of ints and Strings side by side. Passing
     * them in the wrong order still compiles, for example veVPos and veVNega swapped, which would
     * invert the vote counts.
     */
    public ForoDetalle(int veId,int veForoId,int veUserId,String veUserName,String veTexto,String veFecha, int veVPos,int veVNega,int veVotado, String veTipo_voto, String veTitulo, int veRespuestas, String veUser_detalle_img)
    {
        id = veId;
        foro_id = veForoId;
        user_id = veUserId;
        user_name = veUserName;
        texto = veTexto;
        fecha = veFecha;
        v_positivo = veVPos;
        v_negativo = veVNega;
        votado = veVotado;
        tipo_voto = veTipo_voto;
        titulo = veTitulo;
        respuestas = veRespuestas;
        user_detalle_img = veUser_detalle_img;
    }

    /**
     * Only the vote counts, votado and tipo_voto can change.
     */
    public void setV_positivo(int ve_v_positivo){ v_positivo = ve_v_positivo; }
    public void setV_negativo(int ve_v_negativo){ v_negativo = ve_v_negativo;}
    public void setVotado(int ve_votado){ votado = ve_votado; }
    public void setTipo_voto(String ve_tipo_voto){ tipo_voto = ve_tipo_voto; }

    public int getId(){return id;}
    public int getForo_id(){return foro_id;}
    public int getUser_id(){return user_id;}
    public String getTexto(){return texto;}
    public String getFecha(){return fecha;}
    public int getV_positivo(){return v_positivo;}
    public int getV_negativo(){return v_negativo;}
    public int getVotado(){return votado;}
    public String getUser_name(){return user_name;}
    public String getTitulo(){return titulo;}
    public int getRespuestas(){return respuestas;}
    public String getUser_detalle_img()
    {
        return user_detalle_img;
    }
    public String getTipo_voto()
    {
        return tipo_voto;
    }
}
