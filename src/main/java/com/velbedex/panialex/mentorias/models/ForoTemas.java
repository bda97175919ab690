/*
 * One page of forum topics as Gson parses it: data holds the entries, and current_page and
 * last_page give the position among the pages.
 */
package com.velbedex.panialex.mentorias.models;

import java.util.List;

/**
 * A page of forum topics with its paging counters.
 */
public class ForoTemas {

    int current_page;
    int last_page;
    List<ForoTema> data;
    int per_page;

    public int getCurrent_page() {
        return current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public List<ForoTema> getData() {
        return data;
    }

    public int getPer_page() {
        return per_page;
    }
}
