/*
 * Handles Firebase Cloud Messaging pushes. Each one raises the shared GlobalVariables.newMessage
 * flag, refreshes or flags whichever screen GlobalVariables says is active, and, when the push has
 * a notification payload, posts a system notification. onMessageReceived reads the data keys in a
 * fixed order, and each later match overwrites the chosen target. It stores the parsed ids in
 * instance fields and then calls mostrarNotificacion. That method reads mensaje_id from those
 * fields, so the parsing has to finish before it runs.
 */
package com.velbedex.panialex.mentorias.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainActivity;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.MensajeFragment;
import com.velbedex.panialex.mentorias.MensajesFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;


public class MiFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MessagingService";
    /**
     * Set only when a push carries a positive mensaje_id. Nothing resets it in onMessageReceived,
     * so a push without the key leaves whatever value this instance already holds.
     */
    int mensaje_id;
    int proforma_id;
    int mentoria_nro;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0) {
            // Logs the raw data map, at info level, before any handling.
            Log.i("onMessageReceived", remoteMessage.getData().toString());
        }

        // Raised for every push, whether it has a notification payload, data, or both.
        GlobalVariables.newMessage = true;
        if(GlobalVariables.mainActivo != null && GlobalVariables.mainActivo != ""){
            if (GlobalVariables.mainActivo == "Main"){
                MainActivity.ShowNewMessageEnable(true);

            }else if (GlobalVariables.mainActivo == "MainBack"){

            }

        }

        // Each active form refreshes differently. The single-message screen only reloads and shows
        // no snackbar; a data-only push (no notification) shows none either.
        switch (GlobalVariables.activeForm) {
            case mainFragment:
                MainActivity.ShowNewMessageEnable(true);

                // The snackbar text is the title, a newline, then the body. For example, title
                // "Hola" and body "Nuevo" give "Hola" and "Nuevo" on two lines.
                if (remoteMessage.getNotification() != null) GlobalVariables.ShowSnackbar(remoteMessage.getNotification().getTitle() + "\n" + remoteMessage.getNotification().getBody());
                break;
            case mensajesfragment:
                MensajesFragment.load();
                if (remoteMessage.getNotification() != null) GlobalVariables.ShowSnackbar(remoteMessage.getNotification().getTitle() + "\n" + remoteMessage.getNotification().getBody());
                break;
            case mensajeFragment:
                MensajeFragment.load();
                break;
            default:
                if (remoteMessage.getNotification() != null) GlobalVariables.ShowSnackbar(remoteMessage.getNotification().getTitle() + "\n" + remoteMessage.getNotification().getBody());
        }

        // Without a notification payload no system notification is posted. A data-only push only
        // gets the screen refresh above.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notificación: " + remoteMessage.getNotification().getBody());

            // An empty target makes mostrarNotificacion open SplashActivity.
            String ve_strTo ="";

            Object lcObjeto = remoteMessage.getData().get("abrimeMensaje");

            if(lcObjeto != null)
            {

                try{
                    // The match is exact and case-sensitive, so "Si" or "sí" leave the target
                    // unchanged.
                    if("si".equals(lcObjeto.toString()))
                        ve_strTo = "MensajesFragment";

                }catch(Exception ex){
                    Log.e("Error",ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);

                }

            }

            // Checked after abrimeMensaje, so a positive id overrides that target. For example,
            // "42" sets the target to MensajeFragment and mensaje_id to 42, while "0" or "-1"
            // change neither. A non-numeric value throws NumberFormatException, which is caught
            // and logged.
            lcObjeto = remoteMessage.getData().get("mensaje_id");

            if(lcObjeto != null) {
                try{

                    if(Integer.parseInt(String.valueOf(lcObjeto)) > 0) {
                        ve_strTo = "MensajeFragment";

                        mensaje_id = Integer.parseInt(String.valueOf(lcObjeto));
                    }
                }catch(Exception ex){
                    Log.e("Error",ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }
            }


            // Checked after both message keys, so "si" here overrides a message target.
            lcObjeto = remoteMessage.getData().get("abrimeGrupoProforma");

            if(lcObjeto != null){

                try{
                    if("si".equals(lcObjeto.toString()))
                        ve_strTo = "ProformasGruposFragment";

                }catch(Exception ex){
                    Log.e("Error",ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }

            }

            lcObjeto = remoteMessage.getData().get("proformaGrupo_id");

            if(lcObjeto != null) {
                try{

                    // Only positive ids are kept, and the target is not changed here.
                    if(Integer.parseInt(String.valueOf(lcObjeto)) > 0)

                        proforma_id = Integer.parseInt(String.valueOf(lcObjeto));
                }catch(Exception ex){
                    Log.e("Error",ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }
            }

            // Last of the target keys, so "si" here overrides every earlier target.
            lcObjeto = remoteMessage.getData().get("abrimeProforma");

            if(lcObjeto != null){

                try{
                    if("si".equals(lcObjeto.toString()))
                        ve_strTo = "ProformaFragment";

                }catch(Exception ex){
                    Log.e("Error",ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }

            }

            lcObjeto = remoteMessage.getData().get("mentoria_nro");

            if(lcObjeto != null){

                try{
                    if(Integer.parseInt(String.valueOf(lcObjeto)) > 0)

                        mentoria_nro = Integer.parseInt(String.valueOf(lcObjeto));
                }catch(Exception ex){
                    Log.e("Error",ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }

            }

            // The target is whichever of the checks above matched last, or empty if none did.
            mostrarNotificacion(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(), ve_strTo);
        }

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Data: " + remoteMessage.getData());
        }

    }

    /**
     * Builds the tap intent from the target. Both message targets send to=MensajesFragment to
     * MainBackActivity, and only MensajeFragment adds mensaje_id. Any other target opens
     * SplashActivity.
     */
    private void mostrarNotificacion(String title, String body, String ve_strTo) {
        Bundle b = new Bundle();
        Intent intent;

        if (ve_strTo == "MensajesFragment")
        {
            intent = new Intent(this, MainBackActivity.class);
            b.putString("to", "MensajesFragment");

        }
        else if (ve_strTo == "MensajeFragment")
        {
            intent = new Intent(this, MainBackActivity.class);
            b.putString("to", "MensajesFragment");
            b.putInt("mensaje_id", mensaje_id);
        }
        else if (ve_strTo == "ProformasGruposFragment")
        {
            intent = new Intent(this, MainBackActivity.class);
            b.putString("to", "ProformasGruposFragment");
        }
        else
            intent = new Intent(this, SplashActivity.class);


        // Copies the bundle into the intent. On the SplashActivity path the bundle is still empty.
        intent.putExtras(b);

        // If the target activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the
        // activities above it instead of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. FLAG_UPDATE_CURRENT puts this
        // message's extras on a still pending one for the same activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the device's default notification sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icono_mentorem)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 0, so each new notification replaces the one this service posted
        // before, rather than piling up.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
