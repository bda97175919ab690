/*
 * One page of a paged Noticia list, along with current_page, last_page, per_page, from, to and
 * total. Only current_page, last_page and the list have setters.
 */
package com.velbedex.panialex.mentorias.models;

import java.util.List;

public class Noticias {

    int current_page;
    int last_page;
    /**
     * The single list behind getNoticia, setNoticia and getData.
     */
    List<Noticia> data;
    int per_page;
    int from;
    int to;
    int total;




    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int ve_current_page) {
        this.current_page = ve_current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public void setLast_page(int ve_last_page) {
        this.last_page = ve_last_page;
    }

    /**
     * Returns the same list as getData, so either getter sees a change made through setNoticia.
     */
    public List<Noticia> getNoticia() {
        return data;
    }

    public void setNoticia(List<Noticia> ve_noticia) {
        this.data = ve_noticia;
    }

    public List<Noticia> getData() {
        return data;
    }

    public int getPer_page() {
        return per_page;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getTotal() {
        return total;
    }
}
