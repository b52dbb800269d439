/*
 * Follows the app's own intents rather than naming its screens. open() builds each activity from
 * the class named in an intent's component. After each screen finishes, the test reads that
 * screen's next started intent and opens it. The quick start screen is passed only if it turns up,
 * so the test works both when the guide is shown and when it is skipped.
 */
package com.ixmeria.temppal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeria.temppal.a0_not_in_doc.QuickStartActivity;
import com.ixmeria.temppal.service.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the stand-in backends, opens the app from its launcher intent as a user does,
 * goes through the quick start guide (Start) to the dashboard, prints the texts the dashboard
 * shows and, with Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE; its library
 * ships for Linux x86_64, not Linux Arm), saves a screenshot as start-screenshot.png in the build
 * folder (target/).
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Drobolectric.graphicsMode=NATIVE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @BeforeClass
    public static void backends() throws IOException {
        Backends.start();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(launcher);
        // The launch screen finishes only after its background start-up work is done. waitFor
        // keeps idling the main looper until then and fails after 20 seconds.
        Backends.waitFor(screen::isFinishing);
        System.out.println("Reader account: " + new AppPreferences(context).getReaderUserId()
                + " on " + System.getProperty("cloud_base_url"));

        // getNextStartedActivity returns the intent that the finished launch screen started. That
        // is either the guide or, when the guide is skipped, the dashboard directly.
        screen = open(shadowOf(screen).getNextStartedActivity());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (screen instanceof QuickStartActivity) {
            screen.findViewById(R.id.quick_start_button).performClick();
            screen = open(shadowOf(screen).getNextStartedActivity());
        }
        // A further idle lets posted work reach the dashboard's views before their texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // Without native graphics the test ends here, after printing the texts.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        // The bitmap takes the laid-out size of the decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Five getParentFile calls climb from com/ixmeria/temppal/AppStart.class through temppal,
        // ixmeria, com and test-classes to the build folder, e.g.
        // target/test-classes/com/ixmeria/temppal/AppStart.class gives target.
        File classes = new File(AppStart.class.getClassLoader().getResource("com/ixmeria/temppal/AppStart.class").toURI());
        File png = new File(classes.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(),
                "start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity. setup drives
        // the activity to resumed, and visible shows its window so the views get laid out.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
