/*
 * Opens a downloaded file in another app by wrapping it in a content URI from the app's
 * FileProvider and sending an ACTION_VIEW intent with a MIME type chosen from the path.
 */
package com.velbedex.panialex.mentorias.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

public class FileOpen {

    public static void openFile(Context context, File file) throws IOException {
        // Create URI

        Log.i("openFile", "1 " + context.getApplicationContext().getPackageName());

        // getUriForFile throws IllegalArgumentException if the file lies outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".helpers.GenericFileProvider", file);

        Log.i("openFile", "2");

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Log.i("openFile", "3");

        // Checks use contains on the whole path, not the extension, and run in this order, so the
        // first match wins: report.xlsx matches .xls, and a.pdf_1 from a renamed download still
        // matches .pdf.
        if (file.toString().contains(".doc") || file.toString().contains(".docx")) {
            // Word document
            intent.setDataAndType(uri, "application/msword");
        } else if (file.toString().contains(".pdf")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf");
        } else if (file.toString().contains(".ppt") || file.toString().contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (file.toString().contains(".xls") || file.toString().contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (file.toString().contains(".zip") || file.toString().contains(".rar")) {
            // Compressed file
            intent.setDataAndType(uri, "application/zip");
        } else if (file.toString().contains(".jpg") || file.toString().contains(".jpeg") || file.toString().contains(".png")) {
            // Image file
            Log.i("openFile", "JPG");
            intent.setDataAndType(uri, "image/jpeg");
        } else if(file.toString().contains(".txt")) {
            // Text file
            intent.setDataAndType(uri, "text/plain");
        } else {
            // Any other file, such as the gif, odt, ods and odp files that messages accept
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.toString()));
            intent.setDataAndType(uri, type != null ? type : "*/*");
        }

        // The read grant lets the receiving app open the content URI, and NEW_TASK allows starting
        // from a non-Activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
