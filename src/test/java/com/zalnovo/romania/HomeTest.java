/*
 * Tests MainActivity's home screen under Robolectric. launch() starts the host, launches the
 * activity and waits until the headline ticker shows text, so each test starts with the titles of
 * the day loaded. The tests compare what is shown with HEADLINES, page the two pagers with their
 * arrow buttons, rotate and recreate the activity, press the two live-stream buttons and touch the
 * ticker, reading the player state from StorageManager. HEADLINES and pageTitle are shared with
 * other tests.
 */
package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnovo.romania.activities.ArticleDetailsActivity;
import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.fragments.HomeFragment;
import com.zalnovo.romania.start.AppHost;
import com.zalnovo.romania.utils.Constants;
import com.zalnovo.romania.utils.Constants.PlayStatus;
import com.zalnovo.romania.utils.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The home screen: its headline and pagers, the live buttons, and a touch on the headline. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The titles of the day in feeds.json, with their ids and their times. */
    static final Map<String, String> HEADLINES = new HashMap<String, String>();

    static {
        // Each key is what the ticker shows: the time view's text, a space and the headline. A
        // lookup therefore works only when both views are read at the same moment. Each value is
        // the article id that a touch on that entry must send.
        HEADLINES.put("14:05 Parlamentul adoptă bugetul pe 2027", "1001");
        HEADLINES.put("11:40 Prețul energiei scade de la 1 ianuarie", "1002");
        HEADLINES.put("09:15 Summit european la Bruxelles", "1003");
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    TextView headline;
    TextView time;

    @Before
    public void launch() throws Exception {
        AppHost.start();
        controller = AppHost.launch(MainActivity.class, null);
        activity = controller.get();
        headline = (TextView) activity.findViewById(R.id.home_text_scrolling);
        time = (TextView) activity.findViewById(R.id.home_text_date);
        AppHost.waitFor(() -> headline.length() > 0);
    }

    @After
    public void leave() throws Exception {
        AppHost.leave();
    }

    @Test
    public void homeShowsHeadlineAndBothFeedsInPagers() throws Exception {
        ViewPager first = (ViewPager) activity.findViewById(R.id.home_first_pager);
        ViewPager second = (ViewPager) activity.findViewById(R.id.home_second_pager);
        // Each pager gets its adapter only once its feed has come, so the counts below are read
        // only after both are set.
        AppHost.waitFor(() -> first.getAdapter() != null && second.getAdapter() != null);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertTrue(HEADLINES.containsKey(time.getText() + " " + headline.getText()));
        assertEquals(4, first.getAdapter().getCount());
        assertEquals("Parlamentul adoptă bugetul pe 2027", pageTitle(first, 0));
        assertEquals(3, second.getAdapter().getCount());
        assertEquals("En français, s’il vous plait: Cinéma et littérature", pageTitle(second, 2));

        // One press on the first pager's right arrow and two on the second's move them to pages 1
        // and 2. The left arrow then takes the first pager back to page 0, so each press moves
        // exactly one page.
        activity.findViewById(R.id.home_image_first_right).performClick();
        activity.findViewById(R.id.home_image_second_right).performClick();
        activity.findViewById(R.id.home_image_second_right).performClick();
        assertEquals(1, first.getCurrentItem());
        assertEquals(2, second.getCurrentItem());
        activity.findViewById(R.id.home_image_first_left).performClick();
        assertEquals(0, first.getCurrentItem());

        // Switching to landscape must keep the same activity instance, so the activity handles
        // this change itself and both pagers keep their adapters with 4 and 3 pages.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.home_first_pager)).getAdapter().getCount());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.home_second_pager)).getAdapter().getCount());

        // made again with its pages, as after the system has let the app go
        controller.recreate();
        // The recreated activity has new views, so the pager is looked up again and the test waits
        // until its adapter is back.
        ViewPager restored = (ViewPager) controller.get().findViewById(R.id.home_second_pager);
        AppHost.waitFor(() -> restored.getAdapter() != null);
        assertEquals(3, restored.getAdapter().getCount());
    }

    @Test
    public void liveButtonsPlaySwitchAndStop() throws Exception {
        ImageButton romanian = (ImageButton) activity.findViewById(R.id.home_button_play);
        ImageButton french = (ImageButton) activity.findViewById(R.id.home_button_play_france);
        MediaPlayer mp = StorageManager.getInstance().getMp();
        // With EMULATE, a call that the player's state does not allow behaves as on a real player
        // instead of failing the test, as ASSERT would.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        romanian.performClick();
        AppHost.waitFor(mp::isPlaying);
        assertEquals(PlayStatus.PLAYING_RO, StorageManager.getInstance().getPlayStatus());
        assertEquals(DataSource.toDataSource("http://live.newsradio.example/romania-aac"), shadowOf(mp).getDataSource());
        // While its stream plays, a button shows the stop drawable. It goes back to the play
        // drawable when another stream takes over or playback stops.
        assertEquals(R.drawable.stop, shadowOf(romanian.getBackground()).getCreatedFromResId());

        // Pressing the other live button while one stream plays switches the single shared player
        // to the other stream.
        french.performClick();
        AppHost.waitFor(mp::isPlaying);
        assertEquals(PlayStatus.PLAYING_FR, StorageManager.getInstance().getPlayStatus());
        assertEquals(DataSource.toDataSource(Constants.RFI_FRANCE), shadowOf(mp).getDataSource());
        assertEquals(R.drawable.play, shadowOf(romanian.getBackground()).getCreatedFromResId());

        // Pressing the button of the stream that is playing stops it, and no stream is then marked
        // as playing.
        french.performClick();
        assertFalse(mp.isPlaying());
        assertEquals(PlayStatus.PLAYING_NONE, StorageManager.getInstance().getPlayStatus());
        assertEquals(R.drawable.play, shadowOf(french.getBackground()).getCreatedFromResId());

        // the stream ends; a press plays it again
        romanian.performClick();
        AppHost.waitFor(mp::isPlaying);
        // After eleven minutes of looper time the stream is over, so the next press must start it
        // again rather than act as a stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(mp.isPlaying());
        romanian.performClick();
        AppHost.waitFor(mp::isPlaying);
    }

    @Test
    public void livePressWhileAClipBuffersLeavesTheButtonsWorking() throws Exception {
        // SideMenuTest.clipBuffers leaves a clip loading in the shared player and returns that
        // player.
        MediaPlayer mp = SideMenuTest.clipBuffers();
        ImageButton romanian = (ImageButton) activity.findViewById(R.id.home_button_play);
        romanian.performClick();
        // A live press while the clip loads is expected to leave nothing playing and the button on
        // its play drawable.
        AppHost.waitFor(() -> StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_NONE);
        assertEquals(R.drawable.play, shadowOf(romanian.getBackground()).getCreatedFromResId());
        // A minute of looper time lets any pending work of the interrupted clip run. The test then
        // expects two presses in a row to end with the Romanian stream playing, which shows the
        // buttons still respond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        romanian.performClick();
        romanian.performClick();
        AppHost.waitFor(() -> StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_RO && mp.isPlaying());
    }

    @Test
    public void touchOnHeadlineOpensItsArticle() throws Exception {
        // the user touches the headline that has been shown, not at the instant the ticker moves on
        String first = headline.getText().toString();
        // The test first waits until the ticker has moved on at least once, then idles the looper,
        // so the time and headline views show one entry together when the touch comes.
        AppHost.waitFor(() -> !headline.getText().toString().equals(first));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = time.getText() + " " + headline.getText();
        activity.findViewById(R.id.home_layout_titles).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The id sent must be the one that HEADLINES gives for the entry that was on screen.
        assertEquals(HEADLINES.get(shown), intent.getStringExtra("articleId"));
    }

    /**
     * getItem of a FragmentStatePagerAdapter builds the page's fragment, so the title is read from
     * the arguments the fragment was built with, without the page being shown.
     */
    static String pageTitle(ViewPager pager, int position) {
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getArguments().getString("title");
    }
}
