/*
 * Forum category with its id, title, description, a total count, an image name and two color
 * strings, exposed through getters.
 */
package com.velbedex.panialex.mentorias.models;

public class ForoCategoria
{
    int id;
    String titulo;
    String descripcion;
    int total;
    String img_categoria;
    String color_normal;
    String color_clicked;

    /**
     * Leaves color_normal and color_clicked unset, so on an object built here their getters return
     * null.
     */
    public ForoCategoria(int veId, String veTitulo, String veDescripcion, int veTotal, String veImgCat)
    {
        id = veId;
        titulo = veTitulo;
        descripcion = veDescripcion;
        total = veTotal;
        img_categoria = veImgCat;
    }

    public int getId(){return id;}
    public String getTitulo(){return titulo;}
    public String getDescripcion(){return descripcion;}
    public int getTotal(){return total;}
    public String getImg_categoria() {return img_categoria; }
    public String getColor_normal(){return color_normal;}
    public String getColor_clicked(){return color_clicked;}
}
