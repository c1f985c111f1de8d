/*
 * The class comment describes what a run produces. The launcher activity is found by querying the
 * package manager for MAIN/LAUNCHER in this package and taking the first match. That activity is
 * built and drawn into a 480 by 800 bitmap. The visible texts are then printed depth first in view
 * order.
 */
package com.mivorio.dev130378.app232694;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, under Robolectric: the manifest's MAIN/LAUNCHER activity
 * comes up, its screen is saved to target/start.png and its texts are printed. Not one of the
 * tests; run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) throws if the manifest declares no launcher activity; with several, the first one
        // returned is used.
        final ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The intent is made explicit so the started activity sees the same intent a launcher
        // would send.
        launch.setClassName(context, launcher.activityInfo.name);
        final Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        final View screen = activity.getWindow().getDecorView();
        // The decor view is laid out by hand at a fixed 480 by 800 size, because nothing lays it
        // out before it is drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Real drawing depends on the class's NATIVE graphics mode; the bitmap size matches the
        // layout so the whole screen fits.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        final File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.activityInfo.name + "; screen saved to " + png.getAbsolutePath());
        printTexts(screen);
    }

    private static void printTexts(final View view)
    {
        // Only shown text views print, so hidden sections are left out.
        if (view instanceof TextView && view.isShown())
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Recursion walks children in index order, so output follows the view tree from top to
        // bottom.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
