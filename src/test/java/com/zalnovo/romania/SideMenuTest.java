package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.start.AppHost;
import com.zalnovo.romania.utils.Constants.PlayStatus;
import com.zalnovo.romania.utils.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Job 3: the side menu over the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /** The programme of feeds.json as "Artist - Title". */
    static final List<String> PROGRAMME = Arrays.asList("Orchestra Radio - Nocturne", "Redacția - Matinal",
            "Ioana Marin - Interviul zilei", "Trupa Zece - Seara muzicală");

    MainActivity activity;

    @Before
    public void launch() throws Exception {
        AppHost.start();
        activity = AppHost.launch(MainActivity.class, null).get();
    }

    @After
    public void leave() throws Exception {
        AppHost.leave();
    }

    @Test
    public void homeButtonOpensMenuWithSectionsRedLinesAndNowPlaying() throws Exception {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.getSlidingMenu().isMenuShowing());

        ListView list = (ListView) activity.findViewById(R.id.main_menu_list);
        String[] menus = activity.getResources().getStringArray(R.array.menus);
        assertEquals(menus.length - 1, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(menus[i], ((TextView) row.findViewById(R.id.cell_menu_text_title)).getText().toString());
            int redLine = i == 9 || i == 18 ? View.VISIBLE : View.INVISIBLE;
            assertEquals(redLine, row.findViewById(R.id.cell_menu_red_line).getVisibility());
        }

        TextView nowPlaying = (TextView) activity.findViewById(R.id.main_menu_now_playing);
        AppHost.waitFor(() -> nowPlaying.length() > 0);
        assertTrue(PROGRAMME.contains(nowPlaying.getText().toString()));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void menuPlayButtonPlaysTheLiveStream() throws Exception {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        MediaPlayer mp = StorageManager.getInstance().getMp();

        activity.findViewById(R.id.main_menu_button_play).performClick();
        AppHost.waitFor(mp::isPlaying);
        assertEquals(PlayStatus.PLAYING_RO, StorageManager.getInstance().getPlayStatus());
        assertEquals(DataSource.toDataSource("http://live.newsradio.example/romania-aac"), shadowOf(mp).getDataSource());

        activity.findViewById(R.id.main_menu_button_play).performClick();
        assertFalse(mp.isPlaying());
        assertEquals(PlayStatus.PLAYING_NONE, StorageManager.getInstance().getPlayStatus());
    }
}
