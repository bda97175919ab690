/*
 * Holds one company: id, name, path, icon, about text, admin id and name, and a version code, all
 * filled by the one constructor.
 */
package com.velbedex.panialex.mentorias.models;

public class Empresa {

    int id;
    String nombre;
    String path;
    String icono;
    String acerca_de;
    int admin_id;
    String admin_name;
    int version_code;

    /**
     * All eight arguments are positional, and several share a type, so a swapped order still
     * compiles. For example, ve_acercaDe becomes acerca_de, which getAcercaDe returns.
     */
    public Empresa(int id, String nombre, String path, String icono, String ve_acercaDe, int ve_admin_id, String ve_admin_name, int ve_version_code) {
        this.id = id;
        this.nombre = nombre;
        this.path = path;
        this.icono = icono;
        this.acerca_de = ve_acercaDe;
        this.admin_id = ve_admin_id;
        this.admin_name = ve_admin_name;
        this.version_code = ve_version_code;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getPath() {
        return path;
    }

    public String getIcono() {
        return icono;
    }

    public String getAcercaDe() {
        return acerca_de;
    }

    public int getAdmin_id() {
        return admin_id;
    }

    public String getAdmin_name() {
        return admin_name;
    }

    /**
     * Only id, name, path and icon have setters. The about text, the admin fields and the version
     * code are fixed after construction for code outside this package.
     */
    public void setId(int ve_id) {
        this.id = ve_id;
    }

    public void setNombre(String ve_nombre) {
        this.nombre = ve_nombre;
    }

    public void setPath(String ve_path) {
        this.path = ve_path;
    }

    public void setIcono(String ve_icono) {
        this.icono = ve_icono;
    }

    public int getVersion_code() {
        return version_code;
    }
}
