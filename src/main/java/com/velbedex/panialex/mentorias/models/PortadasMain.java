/*
 * Flat row that joins a category and a news item: category id and description, news id, title,
 * body, date, vote counts, an item_type string and an image. All of them are set once through the
 * constructor.
 */
package com.velbedex.panialex.mentorias.models;

public class PortadasMain{

        int id_categoria;
        String des_categoria;
        int id_noticia;
        String titulo;
        String detalle;
        String fecha;
        int v_positivo;
        int v_negativo;
        String item_type;
        String imagen;

        /**
         * Takes ten positional arguments. ve_item_type and ve_img come last, and ve_img becomes
         * imagen, which get_img returns. Adjacent same-type arguments such as ve_v_positivo and
         * ve_v_negativo can be swapped without a compile error.
         */
        public PortadasMain(int ve_id_categoria, String ve_des_categoria, int ve_id_noticia, String ve_titulo, String ve_detalle, String ve_fecha, int ve_v_positivo, int ve_v_negativo, String ve_item_type, String ve_img) {
            this.id_categoria = ve_id_categoria;
            this.des_categoria = ve_des_categoria;
            this.id_noticia = ve_id_noticia;
            this.titulo = ve_titulo;
            this.detalle = ve_detalle;
            this.fecha = ve_fecha;
            this.v_positivo = ve_v_positivo;
            this.v_negativo = ve_v_negativo;
            this.item_type = ve_item_type;
            this.imagen = ve_img;

        }

        /**
         * Getters only, so nothing outside this package can change a row after it is built.
         */
        public int get_id_categoria() {
            return id_categoria;
        }

        public String get_item_type(){
            return item_type;
        }

        public String get_Des_categoria() {
            return des_categoria;
        }

        public int get_id_noticia() {
            return id_noticia;
        }

        public String get_titulo() {
            return titulo;
        }

        public String get_detalle() {
            return detalle;
        }

        public String get_fecha() {
            return fecha;
        }

        public int get_v_positivo() {
            return v_positivo;
        }

        public int get_v_negativo() {
            return v_negativo;
        }
        public String get_img() { return imagen; }
    }
