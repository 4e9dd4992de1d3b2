package my.talrorex.ushv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import my.talrorex.ushv.db.DatabaseAdapter;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.PlayMode;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** What each test starts from: a mounted card, and the app's static state as at a new launch. */
public abstract class AppTestBase {
    @Before
    public void freshLaunch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Application's onCreate ran before this method, with the statics a previous test
        // left (an adapter on that test's database): open this test's database as onCreate does.
        if (ContextApplication.dbAdapter != null) {
            ContextApplication.dbAdapter.close();
        }
        ContextApplication.dbAdapter = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        ContextApplication.mIsServiceStart = false;
        ContextApplication.songList = new SongList();
        ContextApplication.mCurrentIndex = 0;
        ContextApplication.mPlayMode = PlayMode.PM_ORDER;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most five seconds (the app works on its own threads too). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the launcher activity and accepts the licence as a user would. */
    static Activity_TabHost startAccepted() {
        Activity_TabHost activity = Robolectric.buildActivity(Activity_TabHost.class).setup().get();
        idle();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        if (licence != null && licence.isShowing()) {
            licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return activity;
    }

    /** The texts of the shown TextViews (buttons included) under a view, in layout order. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
