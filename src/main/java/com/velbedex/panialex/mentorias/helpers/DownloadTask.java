/*
 * Downloads a file from the company server into the public Downloads folder and then opens it with
 * a matching viewer. The constructor checks storage permissions, takes the local file name from
 * the last path segment, builds the full URL under the company path and /storage, and starts a
 * DownloadingTask at once. That AsyncTask marks GlobalVariables as working, streams the response
 * to a new file in the background, and afterwards opens it through FileOpen or reports the
 * failure. A null outputFile is how the background step tells onPostExecute that nothing was
 * saved.
 */
package com.velbedex.panialex.mentorias.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {

    private Context context;
    private Button buttonText;

    private static final String TAG = "Download Task";
    /**
     * Set by the constructor: downloadUrl becomes absolute, and downloadFileName may gain a
     * numeric suffix during the download.
     */
    private String downloadUrl = "", downloadFileName = "";
    String storagePath = "/storage";

    public DownloadTask(Context context, String downloadUrl) {

        // requestPermissions only shows a dialog and returns, so the re-check right after it still
        // sees the old state; when a permission was missing the constructor returns with a message
        // and no download starts until it is called again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The cast requires the context to be an Activity.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        this.context = context;
        this.buttonText = buttonText;

        // The name comes from the relative path before prefixing: /docs/a.pdf gives a.pdf, and the
        // URL becomes the company path followed by /storage/docs/a.pdf.
        downloadFileName = getFileName(downloadUrl);

        //con esto se realiza la descarga del archivo:
        this.downloadUrl = GlobalVariables.empresa.getPath().concat(storagePath.concat(downloadUrl));

        Log.i(TAG, "GlobalVariables.empresa.getPath() " + GlobalVariables.empresa.getPath());
        Log.i(TAG, "downloadFileName " + downloadFileName);
        Log.i(TAG, "downloadUrl " + this.downloadUrl);

        // Creating the object is what starts the download.
        new DownloadingTask().execute();
    }

    /**
     * Scans backwards from the last character for the first slash, then removes everything up to
     * and including it; with no slash the loop stops at index 0 and returns the input unchanged.
     * Example: /docs/a.pdf finds the slash at index 5, deletes /docs/ and returns a.pdf. The path
     * must be non-empty, as the first substring starts at length minus one.
     */
    String getFileName(String veFileFull){
        String strResult = veFileFull;
        Boolean terminado = false;

        int intLength = veFileFull.length() - 1;
        String strDelete;

        while (!terminado){

            if(veFileFull.substring(intLength, intLength + 1).equals("/")){
                strDelete = strResult.substring(0, intLength + 1);
                Log.i("strDelete", strDelete);
                strResult = strResult.replace(strDelete, "");
                Log.i("getFileName", strResult);

                terminado = true;
            }

            Log.i("getFileName", strResult);

            if(intLength == 0)
                terminado = true;

            intLength -= 1;
        }

        return strResult;
    }

    /**
     * External storage counts as present only when its state is MEDIA_MOUNTED.
     */
    public class CheckForSDCard {
        //Check If SD Card is present or not method
        public boolean isSDCardPresent() {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Runs the transfer off the main thread; onPreExecute and onPostExecute run on the main thread
     * and bracket it with setWorking(true) and setWorking(false).
     */
    private class DownloadingTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Both are filled in doInBackground and read in onPostExecute after it finishes.
         */
        File apkStorage = null;
        File outputFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Snackbar.make(MainBackActivity.parentView, "Descargando", Snackbar.LENGTH_LONG).show();
            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        }

        @Override
        protected void onPostExecute(Void result) {

            try {

                // Null means the server answered with something other than 200, or an exception
                // was caught.
                if (outputFile != null) {

                    Log.i("Downlaod", "complete");
                    Snackbar.make(MainBackActivity.parentView, "Descarga completada", Snackbar.LENGTH_LONG).show();

                    try{

                        if (outputFile.exists()) {
                            Log.i("file", "exist");
                        } else {
                            Log.i("file", "dont exist");
                        }

                        // Opening can throw, for example when no installed app handles the file
                        // type; that is caught just below and the user is told to open it
                        // manually.
                        FileOpen.openFile(context, outputFile);

                    } catch (Exception e) {
                        GlobalVariables.ShowSnackbar("No se puede abrir el archivo, intentelo manualmente");
                        Log.i("FileOpen", "No se puede abrir el archivo, intentelo manualmente. apkStorage " + apkStorage.getName() + ". outputFile " + outputFile.getPath() + ". " + outputFile.getName() + ". " + e.getMessage());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 3000);

                    Log.e(TAG, "Download Failed");
                    Snackbar.make(MainBackActivity.parentView, "Descarga fallida", Snackbar.LENGTH_LONG).show();

                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 3000);

                Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());
                GlobalVariables.ShowSnackbar("Descarga fallida " + e.getLocalizedMessage());
            }

            // Runs after both the success and failure paths so the working state is cleared.
            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i("progress", String.valueOf(values[0]));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                URL url = new URL(downloadUrl);//Create Download URl
                HttpURLConnection c = (HttpURLConnection) url.openConnection();//Open Url Connection
                c.setRequestMethod("GET");//Set Request Method to "GET" since we are grtting data
                c.connect();//connect the URL Connection

                //If Connection response is not OK then show Logs and save nothing
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status but 200 saves nothing and leaves outputFile null.
                    Log.e(TAG, "Server returned HTTP " + c.getResponseCode()
                            + " " + c.getResponseMessage());
                    c.disconnect();
                    return null;
                }


                //Get File if SD card is present
                if (new CheckForSDCard().isSDCardPresent()) {

                    // Files go to the shared public Downloads directory.
                    apkStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/");

                } else {
                    GlobalVariables.ShowSnackbar("Oops!! There is no SD Card.");
                    Snackbar.make(MainBackActivity.parentView, "Oops!! There is no SD Card.", Snackbar.LENGTH_LONG).show();
                }

                //If File is not present create directory
                if (!apkStorage.exists()) {
                    apkStorage.mkdir();
                    Log.e(TAG, "Directory Created.");
                }

                outputFile = new File(apkStorage, downloadFileName);//Create Output file in Main File

                //Create New File if not present
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                    Log.e(TAG, "File Created");
                } else {

                    // If the name is taken, tries name_1, name_2 and so on until one is free, and
                    // keeps it in downloadFileName; an existing a.pdf gives a.pdf_1, with the
                    // suffix after the extension.
                    Boolean creado = false;
                    int nombreAlternativo = 1;

                    // Look for a free alternative name
                    while (!creado) {

                        outputFile = new File(apkStorage, downloadFileName + "_" + String.valueOf(nombreAlternativo));

                        if (!outputFile.exists()) {
                            outputFile.createNewFile();
                            creado = true;

                            downloadFileName = downloadFileName + "_" + String.valueOf(nombreAlternativo);
                        }

                        nombreAlternativo = nombreAlternativo + 1;
                    }
                }

                // try-with-resources closes both streams, and the finally disconnects even if
                // copying fails.
                try (FileOutputStream fos = new FileOutputStream(outputFile);//Get OutputStream for NewFile Location
                     InputStream is = c.getInputStream()) {//Get InputStream for connection

                    // Copies in 1 KB chunks until read returns -1.
                    byte[] buffer = new byte[1024];//Set buffer type
                    int len1;//init length
                    while ((len1 = is.read(buffer)) != -1) {
                        //Write In FileOutputStream
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    c.disconnect();
                }

            } catch (Exception e) {
                // Any failure drops the file reference so onPostExecute reports the download as
                // failed; a partially written file may remain on disk.
                e.printStackTrace();
                Crashlytics.logException(e);
                outputFile = null;
                Log.e(TAG, "Download Error Exception " + e.getMessage());
                GlobalVariables.ShowSnackbar("Descarga fallida. " + e.getMessage());
            }

            return null;
        }
    }
}
