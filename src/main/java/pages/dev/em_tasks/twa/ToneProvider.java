/*
 * Serves an alarm tone file from the app's internal files directory to other apps as a read-only
 * content URI. Only file names of the tone_ pattern can be opened.
 */
package pages.dev.em_tasks.twa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** يوفّر صوت منبّه مخصّص عبر content://، مقصور على ملفات tone_ الداخلية وللقراءة فقط. */
public class ToneProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only a last path segment like "tone_a1.bin" passes. Any mode containing 'w' is refused,
        // and every rejection surfaces as FileNotFoundException.
        if (name == null || !name.matches("tone_[A-Za-z0-9_]+\\.bin") || (mode != null && mode.contains("w")))
            throw new FileNotFoundException();
        File f = new File(getContext().getFilesDir(), name);
        if (!f.exists()) throw new FileNotFoundException();
        // The file is always opened read-only, whatever the caller asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) { return "audio/*"; }
    /**
     * No table data exists here, so query, insert, delete and update are inert stubs.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
