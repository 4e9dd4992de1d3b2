/*
 * Checks the home screen reached through startAccepted. Rows 1 to 4 of HomeListView each start
 * their own activity, and Back offers a Minimize/Exit dialog instead of finishing. The options
 * menu holds Rate then Exit. Started activities, dialogs, notifications and toasts are read from
 * Robolectric shadows, so the checks see what the app asked for without anything leaving the
 * process.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the home entries, Back on the home screen, and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends LibraryTestBase {
    @Test
    public void eachHomeEntryOpensItsScreen() {
        Activity_TabHost home = startAccepted();
        ListView list = (ListView) home.findViewById(R.id.HomeListView);
        List<Class<?>> opened = new ArrayList<Class<?>>();
        // Row 0 is not tapped. After each tap, startNext takes that tap's intent off the shadow's
        // queue and starts it, so the next pass finds its own intent.
        for (int row = 1; row <= 4; row++) {
            tap(list, row);
            Activity screen = startNext(home).get();
            assertFalse(screen.isFinishing());
            opened.add(screen.getClass());
        }
        assertEquals(Arrays.<Class<?>>asList(Activity_LocalTab.class, Activity_DownloadTab.class,
                Activity_Folder.class, Activity_MyLove.class), opened);
    }

    @Test
    public void backOffersMinimizeWhichPostsTheNotificationAndGoesHome() {
        Activity_TabHost home = startAccepted();
        View decor = home.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // Back on home must not finish the activity; it only shows the dialog.
        assertFalse(home.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Minimize", "Exit"), Arrays.asList(
                shadowOf(dialog).getItems()[0].toString(), shadowOf(dialog).getItems()[1].toString()));

        // Minimize is item 0. It must start the launcher's home intent and post exactly one
        // notification titled Music Player, while the activity keeps running.
        tap(dialog.getListView(), 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        NotificationManager notifications =
                (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Music Player", shadowOf(posted.get(0)).getContentTitle().toString());
        assertFalse(home.isFinishing());
    }

    @Test
    public void rateOpensTheStoreOrSaysItCannot() {
        Activity_TabHost home = startAccepted();
        RoboMenu menu = new RoboMenu(home);
        // The menu is filled into a RoboMenu directly. Its order is asserted, so item 0 is Rate.
        assertTrue(home.onCreateOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals("Rate", menu.getItem(0).getTitle().toString());
        assertEquals("Exit", menu.getItem(1).getTitle().toString());
        MenuItem rate = menu.getItem(0);

        home.onOptionsItemSelected(rate);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=my.talrorex.ushv", market.getDataString());

        // With checkActivities(true), Robolectric makes starting an intent that no activity
        // resolves throw. So the second Rate must take the path that shows the toast.
        shadowOf(home.getApplication()).checkActivities(true);
        home.onOptionsItemSelected(rate);
        assertEquals("Could not connect the Play", ShadowToast.getTextOfLatestToast());
    }
}
