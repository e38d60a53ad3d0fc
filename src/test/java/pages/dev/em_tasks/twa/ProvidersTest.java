package pages.dev.em_tasks.twa;

import static org.junit.Assert.*;
import static pages.dev.em_tasks.twa.Fixtures.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    final ContentResolver cr = app().getContentResolver();

    static void refused(ContentResolver cr, String uri, String mode) {
        try { cr.openFileDescriptor(Uri.parse(uri), mode); fail(uri + " " + mode); } catch (FileNotFoundException expected) {}
    }

    @Test public void tonesAreServedReadOnlyAndByNameOnly() throws Exception {
        Files.write(new File(app().getFilesDir(), "tone_x.bin").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(app().getFilesDir(), "other.bin").toPath(), new byte[]{1});
        try (ParcelFileDescriptor fd = cr.openFileDescriptor(Uri.parse("content://pages.dev.em_tasks.twa.tones/tone_x.bin"), "r")) {
            assertEquals(3, fd.getStatSize());
        }
        refused(cr, "content://pages.dev.em_tasks.twa.tones/tone_x.bin", "w");
        refused(cr, "content://pages.dev.em_tasks.twa.tones/other.bin", "r");
        refused(cr, "content://pages.dev.em_tasks.twa.tones/tone_y.bin", "r");
    }

    @Test public void theUpdateIsNamedSizedAndReadOnly() throws Exception {
        File dir = new File(app().getFilesDir(), "updates"); dir.mkdirs();
        Files.write(new File(dir, "upd_1.apk").toPath(), new byte[5]);
        Uri u = Uri.parse("content://pages.dev.em_tasks.twa.updates/upd_1.apk");
        try (Cursor q = cr.query(u, null, null, null, null)) {
            assertTrue(q.moveToFirst());
            assertEquals("upd_1.apk", q.getString(0));
            assertEquals(5, q.getLong(1));
        }
        cr.openFileDescriptor(u, "r").close();
        refused(cr, "content://pages.dev.em_tasks.twa.updates/upd_1.apk", "rw");
        refused(cr, "content://pages.dev.em_tasks.twa.updates/x.apk", "r");
    }
}
