/*
 * Drives the article screen under Robolectric. open() starts the host, launches
 * ArticleDetailsActivity for article 1001 and waits until its title is filled, so every test
 * begins with the article on screen; leave() tears the host down after each test. The tests read
 * views by id, press buttons and advance the main looper, and read the shared player state from
 * StorageManager, expecting the fixed values that AppHost serves for article 1001.
 */
package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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

import java.time.Duration;

/** The article screen: the article, its audio, sharing, and a touch on the headline. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    static final String TITLE = "Parlamentul adoptă bugetul pe 2027";

    ArticleDetailsActivity activity;
    TextView title;

    @Before
    public void open() throws Exception {
        AppHost.start();
        // Both extras are set before launch because the activity is created with this intent;
        // waiting below for a non-empty title is how the test knows the article's data has
        // arrived.
        Intent intent = new Intent().putExtra("articleId", "1001").putExtra("is_article", true);
        activity = AppHost.launch(ArticleDetailsActivity.class, intent).get();
        title = (TextView) activity.findViewById(R.id.article_detail_title);
        AppHost.waitFor(() -> title.length() > 0);
    }

    @After
    public void leave() throws Exception {
        AppHost.leave();
    }

    /**
     * Casts without a check, so the id must name a TextView on this screen; returns the view's
     * current text.
     */
    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void articleJsonFillsTheScreenAndTickerOpensTheHeadline() throws Exception {
        assertEquals(TITLE, title.getText().toString());
        assertEquals("Scris de: Ana Popescu", text(R.id.article_detail_author_date));
        assertEquals("La data de: 17.12.2026 02:05", text(R.id.article_detail_date));
        assertEquals("România", text(R.id.article_detail_country));
        assertEquals("Pe scurt: " + TITLE + ".", text(R.id.article_teaser_web));
        WebView body = (WebView) activity.findViewById(R.id.article_detail_web);
        // The body is loaded into the WebView as data, so the test searches the shadow's last
        // loaded data for a sentence of the article instead of reading a view.
        assertTrue(shadowOf(body).getLastLoadData().data.contains("Dezbaterea a durat două zile."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.article_detail_play).getVisibility());

        TextView headline = (TextView) activity.findViewById(R.id.article_detail_text_scrolling);
        // the ticker has moved on from the open article, so that the touch loads another one and
        // the test ends once it has come
        AppHost.waitFor(() -> headline.length() > 0 && !headline.getText().toString().equals(TITLE));
        // Runs what the ticker has posted, so the time view and the headline view show the same
        // entry before they are read together.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = text(R.id.article_detail_date_scroll) + " " + headline.getText();
        assertTrue(HomeTest.HEADLINES.containsKey(shown));
        activity.findViewById(R.id.article_detail_titles).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A HEADLINES key is the time and the title joined by a space, and the time has five
        // characters, so dropping the first six leaves the title: "09:15 Summit european la
        // Bruxelles" gives "Summit european la Bruxelles".
        String expected = shown.substring(6);
        // This waits on the old screen's title view, so the test expects the touched headline to
        // load into the same screen.
        AppHost.waitFor(() -> title.getText().toString().equals(expected));
    }

    @Test
    public void audioPlaysNamedInTheMenuStripAndStops() throws Exception {
        View play = activity.findViewById(R.id.article_detail_button_play);
        // Fetched before the first press; after the clip has ended the player is fetched again,
        // because the storage may then hand out another instance.
        MediaPlayer mp = StorageManager.getInstance().getMp();
        play.performClick();
        AppHost.waitFor(mp::isPlaying);
        assertEquals(DataSource.toDataSource("http://audio.newsradio.example/1001.mp3"), shadowOf(mp).getDataSource());
        assertEquals(PlayStatus.PLAYING_MP3, StorageManager.getInstance().getPlayStatus());
        assertEquals(TITLE, StorageManager.getInstance().getPlayingArticle());

        // From here on, any call that the player's current state does not allow fails the test, so
        // stopping and restarting must keep the player's state order.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Eleven minutes of looper time pass, and the test expects the clip to have ended and the
        // playing title to be cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals("", StorageManager.getInstance().getPlayingArticle());
        play.performClick();
        mp = StorageManager.getInstance().getMp();
        AppHost.waitFor(mp::isPlaying);
        assertEquals(DataSource.toDataSource("http://audio.newsradio.example/1001.mp3"), shadowOf(mp).getDataSource());

        // A press while the clip plays stops it and resets both the status and the playing title.
        play.performClick();
        assertFalse(mp.isPlaying());
        assertEquals(PlayStatus.PLAYING_NONE, StorageManager.getInstance().getPlayStatus());
        assertEquals("", StorageManager.getInstance().getPlayingArticle());

        play.performClick();
        AppHost.waitFor(mp::isPlaying);
        MainActivity main = AppHost.launch(MainActivity.class, null).get();
        // The home item of the new screen opens the side menu. Its strip shows the title of the
        // clip that is still playing, and the strip's own button stops the clip and hides the
        // strip.
        shadowOf(main).clickMenuItem(android.R.id.home);
        View strip = main.findViewById(R.id.main_menu_playing_article);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(TITLE, ((TextView) main.findViewById(R.id.main_menu_text_play_article)).getText().toString());
        main.findViewById(R.id.main_menu_button_play_article).performClick();
        assertFalse(mp.isPlaying());
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void shareSendsTitleAndLink() {
        activity.findViewById(R.id.article_detail_share).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(TITLE, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Two spaces separate the title from the node's link in the shared text.
        assertEquals("News Radio: " + TITLE + "  http://www.newsradio.example/node/1001", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookSharesTheArticleLink() {
        activity.findViewById(R.id.article_detail_facebook).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(TITLE, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.newsradio.example/node/1001", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The button is expected to be disabled once it has fired.
        assertFalse(activity.findViewById(R.id.article_detail_facebook).isEnabled());
    }
}
