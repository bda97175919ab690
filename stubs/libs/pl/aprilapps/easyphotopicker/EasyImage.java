// Stand-in for EasyImage (image picker library, not served here): openGallery starts the system's image picker for a result.
package pl.aprilapps.easyphotopicker;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

public class EasyImage {

    /** The request code the caller's onActivityResult checks for a picked image. */
    public static final int REQ_PICK_PICTURE_FROM_GALLERY = 4972;

    /**
     * The chosen image comes back as a MediaStore uri in the result's getData(). type is not used:
     * the caller reads the result itself.
     */
    public static void openGallery(Fragment fragment, int type) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        fragment.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }
}
