/*
 * Tests PrintActivity under Robolectric against the PrintSystem shadow, which keeps the
 * PrintDocumentInfo of each layout it runs in a static list. The first test writes a 40 by 30 PNG
 * to a temporary file and asks PrintActivity.print to print it from a GameActivity. Robolectric
 * only records the activity that this starts, so the test builds it from the recorded intent. It
 * then checks that there is one single-page photo job under the given name, that the image file is
 * deleted, that the activity finishes, and that a recreated activity adds no job. The second test
 * checks that a missing name or path starts nothing.
 */
package com.quavotia.print_image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.print.PrintDocumentInfo;

import com.quavotia.papermatesfull.stubs.GameActivity;
import com.quavotia.papermatesfull.stubs.PrintSystem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    @Test
    public void printedImageReachesThePrintSystemAndIsDeleted() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        File image = File.createTempFile("drawing", ".png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The job list is static and kept across tests, so it is cleared here to make the count of
        // 1 below mean this test's job alone.
        PrintSystem.getJobs().clear();

        PrintActivity.print(game, "My drawing", image.getPath());
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), started.getComponent().getClassName());
        // PrintSystem runs the print adapter's layout before print returns, so the job is already
        // recorded once setup has brought the activity through its creation.
        ActivityController<PrintActivity> controller = Robolectric.buildActivity(PrintActivity.class, started).setup();
        PrintActivity activity = controller.get();

        assertEquals(1, PrintSystem.getJobs().size());
        PrintDocumentInfo job = PrintSystem.getJobs().get(0);
        assertEquals("My drawing", job.getName());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_PHOTO, job.getContentType());
        assertEquals(1, job.getPageCount());
        assertFalse(image.exists());
        assertTrue(activity.isFinishing());

        // recreated, on a rotation or after the process was killed, it starts no second job
        assertTrue(controller.recreate().get().isFinishing());
        assertEquals(1, PrintSystem.getJobs().size());
    }

    @Test
    public void nothingStartsWithoutANameOrAPath() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        PrintActivity.print(game, null, "/tmp/drawing.png");
        PrintActivity.print(game, "My drawing", null);

        // A null here means that neither call recorded an activity start.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
