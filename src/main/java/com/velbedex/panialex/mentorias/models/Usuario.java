package com.velbedex.panialex.mentorias.models;

/**
 * Filled by Gson from /usuario, /all_users and /lista-usuarios. Only the id can be set from
 * outside, for the session kept in GlobalVariables.
 */
public class Usuario
{
    int id;
    String nombre;
    String apellido;
    String email;
    String img_perfil;
    String rol;
    String cedula;
    String f_nacimiento;
    String celular;
    String telefono;
    String direccion;
    String historia;
    String ciudad;
    String departamento;
    int ciudad_id;
    int departamento_id;
    String skype;
    String facebook;
    String twitter;
    String google;
    String linkedin;
    String instagram;
    Emprendedor[] emprendedores;
    Usuario mentor;

    public int getId(){return id;}
    public void setId(int ve_id){this.id = ve_id;}
    public String getNombre(){return nombre;}
    public String getApellido(){return apellido;}
    public String getEmail(){return email;}
    public String getImg_perfil(){return img_perfil;}
    public String getRol(){return rol;}
    public String getCedula(){return cedula;}
    public String getF_nacimiento(){return f_nacimiento;}
    public String getCelular(){return celular;}
    public String getTelefono(){return telefono;}
    public String getDireccion(){return direccion;}
    public String getHistoria(){return historia;}
    public String getCiudad(){return ciudad;}
    public String getDepartamento(){return departamento;}
    public int getCiudad_id(){return ciudad_id;}
    public int getDepartamento_id(){return departamento_id;}
    public String getSkype(){return skype;}
    public String getFacebook(){return facebook;}
    public String getTwitter(){return twitter;}
    public String getGoogle(){return google;}
    public String getLinkedin(){return linkedin;}
    public String getInstagram(){return instagram;}
    /**
     * Only mentors bring this list; null or empty means none.
     */
    public Emprendedor[] getEmprendedores(){return emprendedores;}
    /**
     * Only emprendedores bring a mentor; it may be null.
     */
    public Usuario getMentor(){return mentor;}
}
