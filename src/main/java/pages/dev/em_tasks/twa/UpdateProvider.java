/*
 * Exposes a downloaded update package from the "updates" folder inside the app's files directory
 * through a content URI. openFile returns a read-only descriptor for a name that matches the upd_
 * pattern. query answers the display-name and size lookup that receivers of a content URI
 * typically make.
 */
package pages.dev.em_tasks.twa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** يوفّر ملف التحديث المُنزَّل داخلياً (updates/upd_*.apk) عبر content://. */
public class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name must look like "upd_x9.apk", and any mode containing 'w' is refused. Either
        // failure throws FileNotFoundException.
        if (name == null || !name.matches("upd_[A-Za-z0-9_]+\\.apk") || (mode != null && mode.contains("w")))
            throw new FileNotFoundException();
        File f = new File(new File(getContext().getFilesDir(), "updates"), name);
        if (!f.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        String name = uri.getLastPathSegment();
        // When the URI has no last segment, the placeholder name "x" is used for the size lookup.
        File f = new File(new File(getContext().getFilesDir(), "updates"), name != null ? name : "x");
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // File.length returns 0 for a file that does not exist, so an absent package reports size
        // 0 instead of failing. The single row carries the raw segment as its name.
        c.addRow(new Object[]{name, f.length()});
        return c;
    }
    /**
     * The package-archive MIME type is what an installer expects for an .apk.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
