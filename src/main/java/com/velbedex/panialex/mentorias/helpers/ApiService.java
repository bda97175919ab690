/*
 * Retrofit declarations for multipart POSTs that update a user's profile and add a message detail,
 * each answered as a Result. Overloads of the same endpoint differ in which form parts are sent:
 * user id and picture only, the profile text fields, or those fields plus a picture; sendMsg
 * likewise comes with or without a file part. Each named part goes as a form field under the name
 * in its annotation, while a MultipartBody.Part carries its own name and filename.
 */
package com.velbedex.panialex.mentorias.helpers;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {
    /**
     * Paths have no leading slash, so Retrofit resolves them relative to the base URL's path
     * instead of replacing it.
     */
    @Multipart
    @POST("update-perfil")
    Call<Result> uploadImage(@Part("user_id") RequestBody user_id, @Part MultipartBody.Part profileImage);

    /**
     * Sends the profile text fields with no file part; a null RequestBody leaves that field out of
     * the form.
     */
    @Multipart
    @POST("update-perfil")
    Call<Result> uploadImage(@Part("user_id") RequestBody user_id,
                             @Part("nombre") RequestBody nombre,
                             @Part("apellido") RequestBody apellido,
                             @Part("cedula") RequestBody cedula,
                             @Part("f_nacimiento") RequestBody f_nacimiento,
                             @Part("celular") RequestBody celular,
                             @Part("telefono") RequestBody telefono,
                             @Part("direccion") RequestBody direccion,
                             @Part("historia") RequestBody historia,
                             @Part("departamento_id") RequestBody departamento_id,
                             @Part("ciudad_id") RequestBody ciudad_id,
                             @Part("skype") RequestBody skype,
                             @Part("facebook") RequestBody facebook,
                             @Part("twitter") RequestBody twitter,
                             @Part("google") RequestBody google,
                             @Part("linkedin") RequestBody linkedin,
                             @Part("instagram") RequestBody instagram);

    /**
     * Same fields as the overload above, plus the picture as the final part.
     */
    @Multipart
    @POST("update-perfil")
    Call<Result> uploadImage(@Part("user_id") RequestBody user_id,
                             @Part("nombre") RequestBody nombre,
                             @Part("apellido") RequestBody apellido,
                             @Part("cedula") RequestBody cedula,
                             @Part("f_nacimiento") RequestBody f_nacimiento,
                             @Part("celular") RequestBody celular,
                             @Part("telefono") RequestBody telefono,
                             @Part("direccion") RequestBody direccion,
                             @Part("historia") RequestBody historia,
                             @Part("departamento_id") RequestBody departamento_id,
                             @Part("ciudad_id") RequestBody ciudad_id,
                             @Part("skype") RequestBody skype,
                             @Part("facebook") RequestBody facebook,
                             @Part("twitter") RequestBody twitter,
                             @Part("google") RequestBody google,
                             @Part("linkedin") RequestBody linkedin,
                             @Part("instagram") RequestBody instagram,
                             @Part MultipartBody.Part profileImage);

    /**
     * Adds one detail entry under mensaje_id; fecha is sent as whatever text the caller builds.
     */
    @Multipart
    @POST("new_mensaje_detalle")
    Call<Result> sendMsg(@Part("mensaje_id") RequestBody mensaje_id,
                         @Part("user_id") RequestBody user_id,
                         @Part("texto") RequestBody texto,
                         @Part("fecha") RequestBody fecha);

    /**
     * Same four fields with one extra file part.
     */
    @Multipart
    @POST("new_mensaje_detalle")
    Call<Result> sendMsg(@Part("mensaje_id") RequestBody mensaje_id,
                         @Part("user_id") RequestBody user_id,
                         @Part("texto") RequestBody texto,
                         @Part("fecha") RequestBody fecha,
                         @Part MultipartBody.Part profileImage);
}
