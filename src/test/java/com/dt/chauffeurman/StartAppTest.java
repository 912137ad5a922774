/*
 * Resolves the package's launch intent, checks that it names LicenseActivity, sets that activity
 * up and checks that the company-id field exists. The decor view is then measured, laid out and
 * drawn at 480 by 800 into a bitmap and written to target/launcher.png. Native graphics mode is
 * needed for the bitmap to hold real pixels.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the manifest's launcher activity, set up and drawn to target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsLicenceScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dt.chauffeurman");
        assertEquals(LicenseActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.etCompID));

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives the window a fixed 480 by 800 size, independent
        // of the emulated screen, so it matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
