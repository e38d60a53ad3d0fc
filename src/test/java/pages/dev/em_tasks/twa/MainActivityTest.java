package pages.dev.em_tasks.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensThePageAndIsVisibleWhileResumed() {
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://em-tasks.pages.dev/", shadowOf(a.get().web).getLastLoadedUrl());
        assertTrue(MainActivity.visible);
        a.pause();
        assertFalse(MainActivity.visible);
    }

    @Test public void fromAWidgetThePageGetsItsName() {
        Intent i = new Intent().putExtra("w", "timer");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals("https://em-tasks.pages.dev/?w=timer", shadowOf(a.web).getLastLoadedUrl());
    }
}
