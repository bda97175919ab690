// Stand-in for droidninja's picker screen (file picker library, not served here): lists the files in the device's storage and returns the tapped ones.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends Activity {

    /** The result extra with the chosen paths; it also carries the preselected ones in. */
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";
    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String EXTRA_THEME = "THEME";

    private final ArrayList<String> paths = new ArrayList<>();
    private ArrayList<String> selected;
    private int maxCount;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setTitle("Elige un documento");

        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        selected = new ArrayList<>();
        ArrayList<String> preselected = getIntent().getStringArrayListExtra(KEY_SELECTED_DOCS);
        if (preselected != null) {
            selected.addAll(preselected);
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileTapped(paths.get(position));
            }
        });
        setContentView(list);

        // The walk can be long on a full storage, so it runs off the UI thread.
        final File root = Environment.getExternalStorageDirectory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> files = new ArrayList<>();
                collectFiles(root, files);
                Collections.sort(files);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFiles(root, files);
                    }
                });
            }
        }).start();
    }

    /** Adds the files under dir, in every sub-folder, leaving out hidden ones. */
    private static void collectFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private void showFiles(File root, List<File> files) {
        if (files.isEmpty()) {
            Toast.makeText(this, "No se encontraron documentos", Toast.LENGTH_LONG).show();
            return;
        }
        String rootPath = root.getAbsolutePath();
        for (File file : files) {
            String path = file.getAbsolutePath();
            paths.add(path);
            // Shown relative to the storage root, so that files of the same name can be told apart.
            adapter.add(path.substring(rootPath.length() + 1));
        }
    }

    /** The result is returned once maxCount files are chosen. */
    private void onFileTapped(String path) {
        if (!selected.contains(path)) {
            selected.add(path);
        }
        if (selected.size() >= maxCount) {
            Intent data = new Intent();
            data.putStringArrayListExtra(KEY_SELECTED_DOCS, selected);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
