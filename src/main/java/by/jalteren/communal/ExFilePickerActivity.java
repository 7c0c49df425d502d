package by.jalteren.communal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Browses the file system and returns one chosen file or folder (or several when "OnlyOneItem" is
 * false). Extras: "OnlyOneItem" (boolean), "ViewType" (VIEW_TYPE_FILES or VIEW_TYPE_FOLDERS) and
 * "StartDirectory" (a folder path; the external storage folder by default).
 * <p>
 * The result is RESULT_OK with an ExFilePickerParcelObject under its class's canonical name:
 * path + name is the chosen item. Back or cancel gives RESULT_CANCELED without data.
 */
public class ExFilePickerActivity extends CommonActivity {
    public static final int VIEW_TYPE_FILES = 1;
    public static final int VIEW_TYPE_FOLDERS = 2;

    /** The rows of the current folder: folders first, then files, each sorted by name. */
    List<File> files = new ArrayList<File>();
    /** Names (not paths) of the selected items in the current folder. */
    List<String> selectedFiles = new ArrayList<String>();
    /** True while at least one item is selected; the rows then show their check boxes. */
    boolean selectionMode;

    final String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    final String[] videoExtensions = {"mp4", "3gp", "avi", "mkv", "mov", "webm"};

    private boolean onlyOneItem;
    private int viewType;
    private File currentDirectory;

    private ListView listView;
    private FileListAdapter adapter;
    private TextView pathView;
    private Button upButton;
    private Button okButton;

    private LruCache<String, Bitmap> bitmapCache;
    private BitmapSizer bitmapSizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ex_file_picker);

        Intent intent = getIntent();
        onlyOneItem = intent.getBooleanExtra("OnlyOneItem", false);
        viewType = intent.getIntExtra("ViewType", VIEW_TYPE_FILES);
        setTitle(viewType == VIEW_TYPE_FOLDERS ? R.string.file_picker_choose_folder : R.string.file_picker_choose_file);

        // An eighth of the heap, counted in kilobytes, holds the thumbnails.
        bitmapSizer = new BitmapSizer(this);
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // BitmapSizer asks its callers to check the SDK level first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    return bitmapSizer.getBitmapSize(bitmap) / 1024;
                }
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        pathView = (TextView) findViewById(R.id.file_picker_path);
        listView = (ListView) findViewById(R.id.file_picker_list);
        listView.setEmptyView(findViewById(R.id.file_picker_empty));
        upButton = (Button) findViewById(R.id.file_picker_up_button);
        okButton = (Button) findViewById(R.id.file_picker_ok_button);
        Button cancelButton = (Button) findViewById(R.id.file_picker_cancel_button);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    openDirectory(file);
                } else {
                    toggleSelection(file.getName());
                }
            }
        });
        // A long press selects a folder itself instead of opening it (folder mode only; in file
        // mode folders are not a result).
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory() && viewType != VIEW_TYPE_FOLDERS) {
                    return false;
                }
                toggleSelection(file.getName());
                return true;
            }
        });
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File parent = currentDirectory.getParentFile();
                if (parent != null) {
                    openDirectory(parent);
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        String start = intent.getStringExtra("StartDirectory");
        openDirectory(start == null ? Environment.getExternalStorageDirectory() : new File(start));
    }

    /**
     * Shows the content of a folder and clears the selection. In folder mode only folders are
     * listed.
     */
    void openDirectory(File directory) {
        currentDirectory = directory;
        selectedFiles.clear();
        selectionMode = false;

        List<File> folders = new ArrayList<File>();
        List<File> plainFiles = new ArrayList<File>();
        File[] content = directory.listFiles();
        // listFiles gives null for a folder that cannot be read; it is shown empty.
        if (content != null) {
            for (File file : content) {
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (viewType != VIEW_TYPE_FOLDERS) {
                    plainFiles.add(file);
                }
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(plainFiles, byName);
        files.clear();
        files.addAll(folders);
        files.addAll(plainFiles);

        pathView.setText(directory.getAbsolutePath());
        upButton.setEnabled(directory.getParentFile() != null);
        adapter = new FileListAdapter(this, this, R.layout.ex_file_picker_item);
        listView.setAdapter(adapter);
        updateViews();
    }

    /**
     * Selects or deselects one item of the current folder by name. With "OnlyOneItem" a new
     * selection replaces the previous one.
     */
    void toggleSelection(String name) {
        if (selectedFiles.contains(name)) {
            selectedFiles.remove(name);
        } else {
            if (onlyOneItem) {
                selectedFiles.clear();
            }
            selectedFiles.add(name);
        }
        selectionMode = !selectedFiles.isEmpty();
        adapter.notifyDataSetChanged();
        updateViews();
    }

    /** In file mode a file must be selected; in folder mode the current folder is the default. */
    private void updateViews() {
        okButton.setEnabled(viewType == VIEW_TYPE_FOLDERS || !selectedFiles.isEmpty());
    }

    /**
     * Returns the selection. Without a selected item (folder mode) the current folder itself is
     * returned as its parent's path plus its own name.
     */
    void returnResult() {
        String path;
        List<String> names = new ArrayList<String>();
        if (!selectedFiles.isEmpty()) {
            path = withSlash(currentDirectory.getAbsolutePath());
            // The rows' order, not the order of selection.
            for (File file : files) {
                if (selectedFiles.contains(file.getName())) {
                    names.add(file.getName());
                }
            }
        } else if (viewType == VIEW_TYPE_FOLDERS) {
            File parent = currentDirectory.getParentFile();
            if (parent == null) {
                // The root has no parent: the path alone names it.
                path = withSlash(currentDirectory.getAbsolutePath());
                names.add("");
            } else {
                path = withSlash(parent.getAbsolutePath());
                names.add(currentDirectory.getName());
            }
        } else {
            return;
        }

        Intent data = new Intent();
        data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(),
                new ExFilePickerParcelObject(path, names, names.size()));
        setResult(RESULT_OK, data);
        finish();
    }

    private static String withSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /** Selected rows are opaque; while something is selected, the other rows are dimmed. */
    void setAlpha(View view, boolean selected) {
        view.setAlpha(selected || !selectionMode ? 1f : 0.5f);
    }

    /** The lower-case extension of a file name without the dot, or "" when it has none. */
    String getExt(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    static String getFileExtension(ExFilePickerActivity activity, String name) {
        return activity.getExt(name);
    }

    /** The thumbnail cached for an absolute path, or null. */
    Bitmap getCachedBitmap(String path) {
        return bitmapCache.get(path);
    }

    /** Caches a thumbnail by absolute path; called from the loading thread. */
    static void saveThumbnail(ExFilePickerActivity activity, String path, Bitmap bitmap) {
        if (activity.getCachedBitmap(path) == null) {
            activity.bitmapCache.put(path, bitmap);
        }
    }

    /**
     * The picker's result: path is a folder ending in "/", names are the chosen items in it and
     * count is the number of names.
     */
    public static class ExFilePickerParcelObject implements Parcelable {
        public String path = "";
        public List<String> names = new ArrayList<String>();
        public int count = 0;

        public ExFilePickerParcelObject(String path, List<String> names, int count) {
            this.path = path;
            this.names = names;
            this.count = count;
        }

        ExFilePickerParcelObject(Parcel parcel) {
            path = parcel.readString();
            parcel.readStringList(names);
            count = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(path);
            parcel.writeStringList(names);
            parcel.writeInt(count);
        }

        public static final Parcelable.Creator<ExFilePickerParcelObject> CREATOR =
                new Parcelable.Creator<ExFilePickerParcelObject>() {
                    @Override
                    public ExFilePickerParcelObject createFromParcel(Parcel in) {
                        return new ExFilePickerParcelObject(in);
                    }

                    @Override
                    public ExFilePickerParcelObject[] newArray(int size) {
                        return new ExFilePickerParcelObject[size];
                    }
                };
    }
}
