/*
 * Runs the launcher activity through a first start with native graphics, so drawing yields real
 * pixels. The test checks that the licence dialog shows, that accepting it hides the dialog and
 * stores "Y", and that the home texts and the mini play button are shown. It then saves a picture
 * of the whole window and checks that a second launch shows no new dialog. AppTestBase's
 * freshLaunch runs before it.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 1, and the app's start command: launches the manifest's launcher activity, accepts the
 * licence, writes target/main-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {
    @Test
    public void firstStartAsksForTheLicenceThenShowsTheMainScreen() throws Exception {
        // Built directly rather than through startAccepted, so the test can assert on the licence
        // dialog itself.
        Activity_TabHost activity = Robolectric.buildActivity(Activity_TabHost.class).setup().get();
        idle();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(licence.isShowing());
        // Mode 0 is Context.MODE_PRIVATE, and the "" default makes a missing key fail the
        // assertion.
        assertEquals("Y", activity.getSharedPreferences(Activity_TabHost.SETTING_INFOS, 0)
                .getString(Activity_TabHost.SETTING_INFO_ACCED, ""));

        View screen = activity.getWindow().getDecorView();
        List<String> texts = shownTexts(screen);
        System.out.println("Texts on screen: " + texts);
        assertTrue(texts.containsAll(Arrays.asList("My Songs", "Search", "Library", "Downloads", "Folder", "My Love")));
        assertTrue(activity.findViewById(R.id.mini_play_btn).isShown());

        // The bitmap takes the size of the laid-out decor view, and createBitmap throws if either
        // side is zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so FileOutputStream throws
        // FileNotFoundException when no target directory exists there.
        File file = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen written to " + file.getAbsolutePath());

        // A second launch finds the stored acceptance, so the number of shown dialogs must not
        // change; showing the licence again would raise it.
        int dialogsShown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(Activity_TabHost.class).setup();
        idle();
        assertEquals(dialogsShown, ShadowDialog.getShownDialogs().size());
    }
}
