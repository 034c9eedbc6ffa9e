/*
 * Opens MainActivity and exercises the sliding menu over the home screen. The tests cover its rows
 * and red lines against the menus string array, and the now-playing line. They also cover the
 * live-stream play button on the MediaPlayer that StorageManager shares. The player tests switch
 * the shadow player to emulate invalid-state behaviour, and steer buffering through
 * ShadowMediaPlayer's media info provider. The last test swaps the JVM proxy port for a local
 * socket that forwards to the service only after the section taps are done.
 */
package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovo.romania.activities.ArticleDetailsActivity;
import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.start.AppHost;
import com.zalnovo.romania.utils.Constants.PlayStatus;
import com.zalnovo.romania.utils.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The side menu over the home screen. */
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
        // The adapter has one row fewer than the array. The loop compares rows 0 to count-1 with
        // the array's first entries, so the last entry is not listed.
        assertEquals(menus.length - 1, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(menus[i], ((TextView) row.findViewById(R.id.cell_menu_text_title)).getText().toString());
            // Red lines show only at positions 9 and 18. Every other row has its line INVISIBLE,
            // not GONE.
            int redLine = i == 9 || i == 18 ? View.VISIBLE : View.INVISIBLE;
            assertEquals(redLine, row.findViewById(R.id.cell_menu_red_line).getVisibility());
        }

        TextView nowPlaying = (TextView) activity.findViewById(R.id.main_menu_now_playing);
        AppHost.waitFor(() -> nowPlaying.length() > 0);
        // The now-playing text must equal one programme entry exactly.
        assertTrue(PROGRAMME.contains(nowPlaying.getText().toString()));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void menuPlayButtonPlaysTheLiveStream() throws Exception {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        MediaPlayer mp = StorageManager.getInstance().getMp();
        // With EMULATE, calls made in a wrong state move the shadow player to its error state, as
        // a device would, instead of passing unnoticed.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        activity.findViewById(R.id.main_menu_button_play).performClick();
        AppHost.waitFor(mp::isPlaying);
        assertEquals(PlayStatus.PLAYING_RO, StorageManager.getInstance().getPlayStatus());
        assertEquals(DataSource.toDataSource("http://live.newsradio.example/romania-aac"), shadowOf(mp).getDataSource());

        // A second tap on the same button stops the stream and clears the status.
        activity.findViewById(R.id.main_menu_button_play).performClick();
        assertFalse(mp.isPlaying());
        assertEquals(PlayStatus.PLAYING_NONE, StorageManager.getInstance().getPlayStatus());

        // the stream ends; a tap plays it again
        activity.findViewById(R.id.main_menu_button_play).performClick();
        AppHost.waitFor(mp::isPlaying);
        // The default media info from AppHost.start gives a duration of 600000 ms, 10 minutes, so
        // idling 11 minutes runs the stream to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(mp.isPlaying());
        // After completion, a tap must start the stream again.
        activity.findViewById(R.id.main_menu_button_play).performClick();
        AppHost.waitFor(mp::isPlaying);
    }

    /** An article's clip that takes a minute to buffer is started; the player is returned. */
    static MediaPlayer clipBuffers() throws Exception {
        String clip = "http://audio.newsradio.example/1001.mp3";
        // MediaInfo takes a duration and a preparation delay. Every source lasts 600000 ms, and
        // the clip takes 60000 ms to prepare while any other source takes 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000,
                source.equals(DataSource.toDataSource(clip)) ? 60000 : 100));
        Intent intent = new Intent().putExtra("articleId", "1001").putExtra("is_article", true);
        ArticleDetailsActivity article = AppHost.launch(ArticleDetailsActivity.class, intent).get();
        TextView title = (TextView) article.findViewById(R.id.article_detail_title);
        // Waits until the article's details have loaded before its play button is used.
        AppHost.waitFor(() -> title.length() > 0);
        MediaPlayer mp = StorageManager.getInstance().getMp();
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Starts the clip's one-minute preparation and returns while it is still buffering.
        article.findViewById(R.id.article_detail_button_play).performClick();
        return mp;
    }

    @Test
    public void liveTapWhileAClipBuffersLeavesTheButtonsWorking() throws Exception {
        MediaPlayer mp = clipBuffers();
        // the live stream cannot start over the clip that buffers
        View live = activity.findViewById(R.id.main_menu_button_play);
        live.performClick();
        // A live tap during buffering ends with status PLAYING_NONE, not PLAYING_RO.
        AppHost.waitFor(() -> StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_NONE);
        // Idling one minute completes the clip's 60000 ms preparation, after which the clip plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(mp.isPlaying());
        // After two more taps, the test expects the live status, a playing player and the live
        // data source.
        live.performClick();
        live.performClick();
        AppHost.waitFor(() -> StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_RO && mp.isPlaying());
        assertEquals(DataSource.toDataSource("http://live.newsradio.example/romania-aac"), shadowOf(mp).getDataSource());
    }

    /**
     * Copies on its own thread until the input ends, then closes the output so the far side sees
     * the end of the stream. An IOException from a closed socket ends the thread without a report.
     */
    static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try {
                in.transferTo(out);
                out.close();
            } catch (IOException closed) {
            }
        }).start();
    }

    @Test
    public void quickTapsGoHomeThenFillEachSectionWithItsOwnFeed() throws Exception {
        // the service answers only after the user's last tap
        String service = System.getProperty("http.proxyPort");
        // Port 0 picks a free port. Connections to it wait in the backlog until accept is called.
        ServerSocket slow = new ServerSocket(0);
        // Every HTTP request made from now on goes to the socket that is not yet accepting.
        System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The logo and then the rows 2 and 10 are tapped while all their requests wait.
        activity.findViewById(R.id.main_menu_image_logo).performClick();
        ListView menu = (ListView) activity.findViewById(R.id.main_menu_list);
        for (int row : new int[] {2, 10}) {
            menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        }
        // One second of main-looper time lets the taps and their fragment changes run before any
        // answer arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each accepted connection is joined to the real service port by two pipes, one per
        // direction, so the held requests now get their answers.
        new Thread(() -> {
            try {
                while (true) {
                    Socket app = slow.accept();
                    Socket server = new Socket("127.0.0.1", Integer.parseInt(service));
                    pipe(app.getInputStream(), server.getOutputStream());
                    pipe(server.getInputStream(), app.getOutputStream());
                }
            } catch (IOException closed) {
            }
        }).start();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until every AsyncTask has run and none is queued.
        AppHost.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Closing the socket makes accept throw, which ends the forwarding loop.
        slow.close();

        // Each feed is stored under its own section index, 2 and 10, whatever order the answers
        // arrived in.
        assertEquals("Știre internațională 1", StorageManager.getInstance().getFeed(2).getRssItems().get(0).getTitle());
        assertEquals("Jurnalul de la ora 13", StorageManager.getInstance().getFeed(10).getRssItems().get(0).getTitle());
        ListView list = (ListView) activity.findViewById(R.id.article_list_listView);
        AppHost.waitFor(() -> list.getAdapter() != null);
        // The visible list shows the last tapped section, row 10.
        assertEquals("Jurnalul de la ora 13", SectionListTest.title(list, 0));
    }
}
