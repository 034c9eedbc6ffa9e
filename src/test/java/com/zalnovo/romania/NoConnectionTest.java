/*
 * Tests MainActivity with no active network. disconnect() sets the shadow ConnectivityManager's
 * active network to null, and assertNoInternetDialog checks that the latest dialog is showing the
 * noInternet text. One test drops the network before launch; the other drops it after launch and
 * before a menu row is picked.
 */
package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.fragments.HomeFragment;
import com.zalnovo.romania.start.AppHost;
import com.zalnovo.romania.utils.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** No active network. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Before
    public void host() throws Exception {
        AppHost.start();
    }

    @After
    public void leave() throws Exception {
        AppHost.leave();
    }

    static void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app is expected to treat as having no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void assertNoInternetDialog(MainActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.noInternet), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launchWithoutNetworkShowsDialogAndLoadsNothing() throws Exception {
        disconnect();
        MainActivity activity = AppHost.launch(MainActivity.class, null).get();
        assertNoInternetDialog(activity);
        // One second of real time and half a second of looper time give any background load time
        // to run. Empty storage and a pager without an adapter then show that no load was started.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(StorageManager.getInstance().feedExists(0));
        assertNull(StorageManager.getInstance().getTitlesOfDay());
        assertNull(((ViewPager) activity.findViewById(R.id.home_first_pager)).getAdapter());
    }

    @Test
    public void menuRowWithoutNetworkShowsDialogAndStaysHome() throws Exception {
        MainActivity activity = AppHost.launch(MainActivity.class, null).get();
        disconnect();
        ListView menu = (ListView) activity.findViewById(R.id.main_menu_list);
        // Row 2 is picked through performItemClick with a view built by the menu's own adapter.
        // The network was dropped only after launch, so the home screen loaded normally first.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNoInternetDialog(activity);
        // The content frame must keep the home fragment, so a menu row opens no section while
        // offline.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }
}
