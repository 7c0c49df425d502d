/*
 * Launches CountersActivity the way the launcher would, at a fixed 360×640 dp, xhdpi screen, and
 * reports what it shows. The report goes to standard output: the title, the texts of each list
 * row, and any open dialog's texts and buttons. The result is also drawn to target/screen.png.
 * draw measures and renders a view into a bitmap. texts walks a view tree collecting visible
 * strings. When a dialog is showing, its picture is composed over a dimmed copy of the screen.
 */
package by.jalteren.communal;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches CountersActivity under Robolectric as a device would, prints what the
 * screen shows and writes target/screen.png. Run by `mvn -B test -Dtest=StartApp` (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The shadow environment is told that external storage is mounted, so any storage-state
        // check during startup sees a device with storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CountersActivity activity = Robolectric.buildActivity(CountersActivity.class, launch).setup().get();
        // Idling the main looper runs work the activity posted during setup, so the drawing and
        // the printed rows include it.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // If the decor view was never laid out, its size is 0, and 1080×1920 is used so the bitmap
        // still has a size.
        Bitmap bitmap = draw(decor, decor.getWidth() > 0 ? decor.getWidth() : 1080,
                decor.getHeight() > 0 ? decor.getHeight() : 1920);
        System.out.println("== Screen: " + activity.getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        // The list is printed only if the layout has android.R.id.list. Only children already
        // created by layout are printed.
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("row " + i + ": " + String.join(" | ", texts(list.getChildAt(i), false)));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("== Dialog: " + String.join(" | ", texts(dialogView, false)));
            // The same tree is walked twice: first for non-button texts, then for button texts
            // only.
            System.out.println("   buttons: " + String.join(" | ", texts(dialogView, true)));
            Canvas canvas = new Canvas(bitmap);
            // 0x99000000 is black at alpha 0x99, which dims the screen under the dialog.
            canvas.drawColor(0x99000000);
            // The dialog is 9/10 of the screen width, e.g. 1080 → 972 px. Height 0 lets it take
            // its own measured height.
            Bitmap dialogBitmap = draw(dialogView, bitmap.getWidth() * 9 / 10, 0);
            // Half the spare width and height on each side centres the dialog on the screen.
            canvas.drawBitmap(dialogBitmap, (bitmap.getWidth() - dialogBitmap.getWidth()) / 2f,
                    (bitmap.getHeight() - dialogBitmap.getHeight()) / 2f, null);
        }
        // The path is relative to the working directory, which is normally the project root under
        // Maven.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Wrote " + png.getAbsolutePath());
    }

    /** Measures and lays out the view at the given width (height 0: its own height) and draws it. */
    private static Bitmap draw(View view, int width, int height) {
        // Width is always EXACTLY. Height is EXACTLY when positive, and UNSPECIFIED when 0 so the
        // view chooses its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height > 0
                ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Math.max keeps the height at 1 or more, since Bitmap.createBitmap rejects a zero height.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill gives the PNG an opaque background wherever the view draws nothing.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /** The shown, non-empty texts under a view: of its buttons only, or of everything else. */
    private static List<String> texts(View view, boolean buttons) {
        List<String> result = new ArrayList<>();
        // A view that is not shown, or whose ancestor is hidden, adds nothing, and its children
        // are skipped.
        if (!view.isShown()) {
            return result;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(texts(group.getChildAt(i), buttons));
            }
        } else if (view instanceof TextView && (view instanceof Button) == buttons) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                result.add(text);
            }
        }
        return result;
    }
}
