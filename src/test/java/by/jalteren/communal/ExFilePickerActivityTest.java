/*
 * Robolectric tests of the file picker, run on a small tree built under external storage for each
 * test: folders b_dir and A_dir/inner and files z.txt (1536 bytes) and a.bin (500 bytes). start
 * opens the picker in one mode through intent extras for single choice, view type and start
 * folder. The tests then act on the list rows, the OK, up and back controls and long presses.
 * result checks for RESULT_OK and reads the chosen folder path, names and count from the parcel
 * object stored in the result intent under its class's canonical name.
 */
package by.jalteren.communal;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExFilePickerActivityTest {
    private File root;

    @Before
    public void setUp() throws IOException {
        // Clears the database singletons as the other screen tests do, and mounts storage so the
        // tree can be built under the external storage directory.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = new File(Environment.getExternalStorageDirectory(), "root");
        // mkdirs must return true, so each test starts with folders that did not exist before.
        assertTrue(new File(root, "b_dir").mkdirs());
        assertTrue(new File(root, "A_dir/inner").mkdirs());
        // 1536 bytes is shown rounded as "2 KB", and 500 bytes stays "500 B".
        write(new File(root, "z.txt"), 1536);
        write(new File(root, "a.bin"), 500);
    }

    private static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private ExFilePickerActivity start(int viewType) {
        // "OnlyOneItem" allows a single choice, "ViewType" picks files or folders mode, and
        // "StartDirectory" is the first folder shown.
        Intent intent = new Intent().putExtra("OnlyOneItem", true).putExtra("ViewType", viewType)
                .putExtra("StartDirectory", root.getPath());
        return Robolectric.buildActivity(ExFilePickerActivity.class, intent).setup().get();
    }

    private static String rowText(ExFilePickerActivity picker, int position, int id) {
        ListView list = picker.findViewById(R.id.file_picker_list);
        // Builds the row fresh from the adapter, with no convertView, so it shows the current
        // bound state.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ExFilePickerActivity.ExFilePickerParcelObject result(ExFilePickerActivity picker) {
        // The result intent is read only after the picker has set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getParcelableExtra(
                ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName());
    }

    @Test
    public void fileModeListsFoldersFirstWithSizesOpensGoesUpAndReturnsTheChosenFile() {
        ExFilePickerActivity picker = start(ExFilePickerActivity.VIEW_TYPE_FILES);
        ListView list = picker.findViewById(R.id.file_picker_list);
        // Folders come first and files after them, each group by name, giving four rows.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("A_dir", rowText(picker, 0, R.id.file_picker_title));
        assertEquals("b_dir", rowText(picker, 1, R.id.file_picker_title));
        // Folder rows carry an empty subtitle, while file rows show their size.
        assertEquals("", rowText(picker, 1, R.id.file_picker_subtitle));
        assertEquals("a.bin", rowText(picker, 2, R.id.file_picker_title));
        assertEquals("500 B", rowText(picker, 2, R.id.file_picker_subtitle));
        assertEquals("2 KB", rowText(picker, 3, R.id.file_picker_subtitle));
        View ok = picker.findViewById(R.id.file_picker_ok_button);
        // OK stays disabled until a file is selected.
        assertFalse(ok.isEnabled());

        // Clicking a folder row opens it, shows its path and lists its contents.
        list.performItemClick(null, 0, 0);
        assertEquals(new File(root, "A_dir").getPath(),
                ((TextView) picker.findViewById(R.id.file_picker_path)).getText().toString());
        assertEquals("inner", rowText(picker, 0, R.id.file_picker_title));
        // Up returns to the start folder with its four rows.
        picker.findViewById(R.id.file_picker_up_button).performClick();
        assertEquals(4, list.getAdapter().getCount());

        // Clicking a file selects it, and the rebound row shows its check box.
        list.performItemClick(null, 3, 3);
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.file_picker_checkbox).getVisibility());
        // Unselected again: a row bound anew out of selection mode shows no check box.
        list.performItemClick(null, 3, 3);
        row = list.getAdapter().getView(3, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.file_picker_checkbox).getVisibility());
        // A third click selects z.txt again, which enables OK.
        list.performItemClick(null, 3, 3);
        assertTrue(ok.isEnabled());
        ok.performClick();
        ExFilePickerActivity.ExFilePickerParcelObject chosen = result(picker);
        // The result splits the choice into the folder path with a trailing separator and the
        // chosen names, here one.
        assertEquals(root.getPath() + "/", chosen.path);
        assertEquals(Collections.singletonList("z.txt"), chosen.names);
        assertEquals(1, chosen.count);
    }

    @Test
    public void folderModeListsOnlyFoldersReturnsTheChosenOrCurrentFolderAndBackReturnsNothing() {
        ExFilePickerActivity picker = start(ExFilePickerActivity.VIEW_TYPE_FOLDERS);
        ListView list = picker.findViewById(R.id.file_picker_list);
        // In folders mode the files field holds only the two folders, A_dir first.
        assertEquals(Arrays.asList(new File(root, "A_dir"), new File(root, "b_dir")), picker.files);
        // A long press chooses a folder without opening it; only one item at a time.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        picker.findViewById(R.id.file_picker_ok_button).performClick();
        // Only the later long press, on b_dir, is kept.
        assertEquals(Collections.singletonList("b_dir"), result(picker).names);

        // Without a choice the folder shown is the result.
        picker = start(ExFilePickerActivity.VIEW_TYPE_FOLDERS);
        picker.findViewById(R.id.file_picker_ok_button).performClick();
        ExFilePickerActivity.ExFilePickerParcelObject current = result(picker);
        // With nothing chosen, the current folder is returned as its parent path plus its own
        // name, which joined give the start folder again.
        assertEquals(root.getPath(), current.path + current.names.get(0));

        // Back returns no data, even with a choice made.
        picker = start(ExFilePickerActivity.VIEW_TYPE_FOLDERS);
        list = picker.findViewById(R.id.file_picker_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
