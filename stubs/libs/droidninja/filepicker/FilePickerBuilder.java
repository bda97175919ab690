// Stand-in for droidninja's FilePickerBuilder (file picker library, not served here): starts FilePickerActivity for a result.
package droidninja.filepicker;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class FilePickerBuilder {

    /** The request code the caller's onActivityResult checks for picked documents. */
    public static final int REQUEST_CODE_DOC = 234;

    private final Intent intent = new Intent();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        intent.putStringArrayListExtra(FilePickerActivity.KEY_SELECTED_DOCS, selectedFiles);
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        return this;
    }

    public void pickFile(Fragment fragment) {
        intent.setClass(fragment.getContext(), FilePickerActivity.class);
        fragment.startActivityForResult(intent, REQUEST_CODE_DOC);
    }
}
