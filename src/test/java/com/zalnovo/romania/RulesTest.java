/*
 * Checks rules that several screens rely on, mostly without a full screen. The rules covered are:
 * RssReader on feeds written to a temporary file, the image address taken from an item's
 * description, the stream chosen from a playlist, and StorageManager's feed slots. They also cover
 * ArticleListFragment's rebuilding, paging, ticker and timers when it is shown in MainActivity's
 * content frame. Helpers build feeds and items, place a fragment on the main screen, send a touch
 * and inspect timer threads. shownOnTheMainScreen starts the host when a test needs it, and
 * leave() tears the host down after every test.
 */
package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnovo.romania.activities.ActivitySearch;
import com.zalnovo.romania.activities.ActivityShowsList;
import com.zalnovo.romania.activities.ArticleDetailsActivity;
import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.fragments.ArticleListFragment;
import com.zalnovo.romania.fragments.HomeFragment;
import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.models.RssItem;
import com.zalnovo.romania.start.AppHost;
import com.zalnovo.romania.tasks.StreamURLTask;
import com.zalnovo.romania.utils.RssReader;
import com.zalnovo.romania.utils.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Wraps the given item elements in an RSS 2.0 channel, writes them as UTF-8 to a temporary
     * file and reads the file through a file URL. This runs RssReader on exact XML without the
     * network.
     */
    static RssFeed parse(String items) throws Exception {
        File file = File.createTempFile("feed", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>" + items
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        return RssReader.read(file.toURI().toURL());
    }

    /**
     * Builds an item with only its title and description set; every other field stays null.
     */
    static RssItem item(String title, String description) {
        RssItem item = new RssItem();
        item.setTitle(title);
        item.setDescription(description);
        return item;
    }

    @After
    public void leave() throws Exception {
        AppHost.leave();
    }

    @Test
    public void rssItemsKeepTheirFieldsDatesAndHtml() throws Exception {
        RssFeed feed = parse("<item><title>Știri &amp; sport</title><guid>42 at http://site</guid>"
                + "<description>&lt;p&gt;&lt;img src=\"http://i/1.jpg\" /&gt;&lt;/p&gt;</description>"
                + "<pubDate>Thu, 17 Dec 2026 14:05:00 +0200</pubDate><emisiune>Interviul zilei</emisiune></item>"
                + "<item><title>Fără dată</title><description><![CDATA[<p><img src=&quot;http://i/2.jpg&quot;/></p>]]></description></item>");
        assertEquals(2, feed.getRssItems().size());
        RssItem first = feed.getRssItems().get(0);
        // The XML parser resolves the entity, so "&amp;" in the feed reads as "&".
        assertEquals("Știri & sport", first.getTitle());
        assertEquals("42 at http://site", first.getGuid());
        // An escaped description comes back as markup, while CDATA keeps its text exactly as
        // written, so "&quot;" survives in the second item.
        assertEquals("<p><img src=\"http://i/1.jpg\" /></p>", first.getDescription());
        assertEquals("Interviul zilei", first.getEmisiune());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(first.getPubDate());
        // 14:05 at +0200 is 12:05 in UTC, so the hour read back is 12 and the day of the month is
        // unchanged.
        assertEquals(12, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(17, utc.get(Calendar.DAY_OF_MONTH));

        RssItem second = feed.getRssItems().get(1);
        assertEquals("<p><img src=&quot;http://i/2.jpg&quot;/></p>", second.getDescription());
        // Missing elements read as empty strings, and a missing pubDate reads as null.
        assertEquals("", second.getGuid());
        assertEquals("", second.getEmisiune());
        assertNull(second.getPubDate());

        try {
            // A pubDate that is not in RFC 822 form makes the whole read throw ParseException, not
            // just that item.
            parse("<item><title>x</title><pubDate>17.12.2026</pubDate></item>");
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void imageUrlIsTheNearerEndedLinkAfterImgSrc() {
        ArticleListFragment list = new ArticleListFragment();
        // The address is expected to run from img src to the nearer closing quote, whether written
        // plain or as "&quot;". The third case lacks the opening "<", and the fourth has no
        // picture; both give "".
        assertEquals("http://i/1.jpg", list.getImageURL(item("", "<p><img src=\"http://i/1.jpg\" alt=\"x\"/>")));
        assertEquals("http://i/2.jpg", list.getImageURL(item("", "<p><img src=&quot;http://i/2.jpg&quot; alt=\"x\"/>")));
        assertEquals("", list.getImageURL(item("", "img src=\"http://i/3.jpg\"/>")));
        assertEquals("", list.getImageURL(item("", "<p>no picture</p>")));
        RssItem quotOnly = item("", "<p><img src=&quot;http://i/5.png&quot; /></p>");
        assertEquals("http://i/5.png", list.getImageURL(quotOnly));
        // The three list screens are expected to give the same address for the same description.
        assertEquals("http://i/5.png", new ActivitySearch().getImageURL(quotOnly));
        assertEquals("http://i/5.png", new ActivityShowsList().getImageURL(quotOnly));

        HomeFragment home = new HomeFragment();
        // HomeFragment is expected to turn an https address into http; the list screens are not
        // tested for this.
        assertEquals("http://i/4.jpg", home.getImageURL(item("", "<p><img src=\"https://i/4.jpg\"/>")));
        // a picture on the feed's own site has no address to load
        RssItem relative = item("", "<p><img src=\"/i/6.jpg\" /></p>");
        // A relative address gives "" on every screen.
        assertEquals("", list.getImageURL(relative));
        assertEquals("", new ActivitySearch().getImageURL(relative));
        assertEquals("", new ActivityShowsList().getImageURL(relative));
        assertEquals("", home.getImageURL(relative));
    }

    /**
     * Runs a StreamURLTask on the test thread with readURLs replaced so that it returns the given
     * lines, or null for a null array. It then idles the main looper so the handler has received
     * every message, and returns the stream addresses the task sent.
     */
    static List<String> sent(String... lines) {
        List<String> urls = new ArrayList<String>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                urls.add(msg.getData().getString(StreamURLTask.STREAM_URL));
            }
        };
        new StreamURLTask(handler) {
            @Override
            public ArrayList<String> readURLs(String url) {
                return lines == null ? null : new ArrayList<String>(Arrays.asList(lines));
            }
        }.run();
        shadowOf(Looper.getMainLooper()).idle();
        return urls;
    }

    @Test
    public void playlistStreamIsTheLineAfterTheMp3Line() {
        // Only the line right after the mp3 line is sent: the lines #EXTM3U, ro.mp3, aac, other
        // send just aac. An mp3 line at the end, no mp3 line, no lines at all, or null each send
        // nothing.
        assertEquals(Arrays.asList("http://s/aac"), sent("#EXTM3U", "http://s/ro.mp3", "http://s/aac", "http://s/other"));
        assertTrue(sent("#EXTM3U", "http://s/ro.mp3").isEmpty());
        assertTrue(sent("#EXTM3U", "http://s/aac").isEmpty());
        assertTrue(sent().isEmpty());
        assertTrue(sent((String[]) null).isEmpty());
    }

    @Test
    public void feedSlotsStoreClearAndKeepTheShowsFeed() {
        StorageManager storage = StorageManager.getInstance();
        RssFeed feed = new RssFeed();
        // Slot 23 holds the very feed it was given, and saving null empties the slot.
        storage.saveFeed(feed, 23);
        assertSame(feed, storage.getFeed(23));
        storage.saveFeed(null, 23);
        assertFalse(storage.feedExists(23));

        storage.saveEmisiuniFeed(feed);
        // Saving null as the shows feed is expected to keep the last feed rather than clear it.
        storage.saveEmisiuniFeed(null);
        assertSame(feed, storage.getEmisiuniFeed());
        try {
            // Index 24 throws, so the slots run from 0 to 23.
            storage.feedExists(24);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    static RssFeed feed(String... titles) {
        RssFeed feed = new RssFeed();
        for (String title : titles) {
            feed.getRssItems().add(item(title, ""));
        }
        return feed;
    }

    /** The section list as MainActivity shows it in its content frame. */
    static ListView shownOnTheMainScreen(ArticleListFragment fragment) throws Exception {
        // Starts the host and launches MainActivity, then runs the replace at once with
        // executePendingTransactions, so the fragment's ListView exists by the time it is
        // returned.
        AppHost.start();
        MainActivity activity = AppHost.launch(MainActivity.class, null).get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (ListView) activity.findViewById(R.id.article_list_listView);
    }

    @Test
    public void listIsRebuiltOnlyWhenTheFeedsTitlesChange() throws Exception {
        ArticleListFragment fragment = new ArticleListFragment(5, "Social", feed("a", "b"), null, "http://www.rfi.ro/app/rss/15");
        ListView list = shownOnTheMainScreen(fragment);
        ListAdapter shown = list.getAdapter();

        // A feed with the same titles must keep the shown adapter. A changed title or an added
        // item must give a new adapter, whose rows then show the new titles.
        fragment.updateFeed(feed("a", "b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, list.getAdapter());

        fragment.updateFeed(feed("a", "c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, list.getAdapter());
        shown = list.getAdapter();

        fragment.updateFeed(feed("a", "c", "d"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, list.getAdapter());
        assertEquals("d", SectionListTest.title(list, 2));
    }

    @Test
    public void aListRebuiltWhileAPageRunsStartsNoSecondRun() throws Exception {
        ArticleListFragment fragment = new ArticleListFragment(5, "Social", feed("a"), null, "http://www.rfi.ro/app/rss/15");
        ListView list = shownOnTheMainScreen(fragment);

        // the end is in sight, so the first run starts; the feed changes and the end is in sight again
        shadowOf(list).populateItems();
        fragment.updateFeed(feed("b"));
        shadowOf(list).populateItems();
        // Half a second of real time lets the background page run finish before its result is
        // taken from the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // a second run, finishing after the first, would drop the footer as if a page had failed
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void aPageThatFailsAddsNoRowDropsTheFooterAndComesAtTheNextReach() throws Exception {
        // Section 2 starts with a single row, so the list reaches its end at once.
        ArticleListFragment fragment = new ArticleListFragment(2, "Internațional", feed("a"), null, "http://www.rfi.ro/app/rss/12");
        ListView list = shownOnTheMainScreen(fragment);
        // the list is laid out again until page 2 comes: the first reach arms the paging, a later
        // one brings page 2, which fills the screen
        AppHost.waitFor(() -> {
            // The wait stops as soon as page 2 has added rows. Otherwise it asks for another
            // layout and populates the items again, which counts as a new reach of the end.
            if (SectionListTest.rows(list) > 1) {
                return true;
            }
            list.requestLayout();
            shadowOf(list).populateItems();
            return false;
        });
        int rows = SectionListTest.rows(list);

        // the network goes: nothing listens where the service was
        String service = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port from the system, and closing it at once leaves a port
        // that nobody listens on, so requests sent through the proxy fail.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
        SectionListTest.scrollToTheEndUntil(list, () -> list.getFooterViewsCount() == 0 || SectionListTest.rows(list) != rows);
        // A failed page adds no row and removes the loading footer.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(rows, list.getAdapter().getCount());

        // the network comes back: the next reach brings the page that failed, not the one after it
        System.setProperty("http.proxyPort", service);
        SectionListTest.scrollToTheEndUntil(list, () -> SectionListTest.rows(list) != rows);
        // The row right after the old ones must be the first item of the page that failed, which
        // shows a failure leaves the page counter where it was.
        assertEquals("Știre internațională 11", SectionListTest.title(list, rows));
    }

    /**
     * Sends a press at one point: down, then up 10 ms later, then a second of looper time so the
     * click and any posted work run.
     */
    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theLoadMoreRowAndTheTickerOpenOnlyWhatIsShown() throws Exception {
        ArticleListFragment fragment = new ArticleListFragment(5, "Social", feed("a"), null, "http://www.rfi.ro/app/rss/15");
        ListView list = shownOnTheMainScreen(fragment);
        ShadowActivity activity = shadowOf(fragment.getActivity());
        shadowOf(list).populateItems();
        // With one row, child 1 is the load-more footer, and a touch on it must start nothing.
        View footer = list.getChildAt(1);
        touch(list, footer.getLeft() + 1, footer.getTop() + 1);
        assertNull(activity.getNextStartedActivity());

        // before the titles of the day have come, and the moment the ticker moves on
        touch(fragment.getView().findViewById(R.id.article_list_layout_titles), 1, 1);
        assertNull(activity.getNextStartedActivity());
        RssFeed headline = feed("Parlamentul adoptă bugetul pe 2027");
        // The guid holds the id, a space and the site; the id before the space, 1001, is what the
        // touch must send.
        headline.getRssItems().get(0).setGuid("1001 at http://www.newsradio.example");
        headline.getRssItems().get(0).setPubDate(new Date());
        ArticleListFragment ticking = new ArticleListFragment(5, "Social", feed("a"), headline, "http://www.rfi.ro/app/rss/15");
        fragment.getFragmentManager().beginTransaction().replace(R.id.content_frame, ticking).commit();
        ticking.getFragmentManager().executePendingTransactions();
        // One and a half seconds of real time let the ticker show the headline before it is
        // touched.
        Thread.sleep(1500);
        touch(ticking.getView().findViewById(R.id.article_list_layout_titles), 1, 1);
        assertEquals("1001", activity.getNextStartedActivity().getStringExtra("articleId"));
    }

    /**
     * A java.util.TimerThread waits without a timeout while its queue is empty and ends once its
     * timer is cancelled, whereas a scheduled task keeps it in TIMED_WAITING. So this is true only
     * when no timer started after the snapshot still has work scheduled.
     */
    static boolean noTimerWaitsToRun(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals("java.util.TimerThread") && !before.contains(thread))
                .allMatch(thread -> thread.getState() == Thread.State.WAITING || !thread.isAlive());
    }

    @Test
    public void leftScreensStopTheirTimers() throws Exception {
        // The snapshot taken before the screens open lets the check ignore timers that were
        // started earlier.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shownOnTheMainScreen(new ArticleListFragment(5, "Social", feed("a"), null, "http://www.rfi.ro/app/rss/15"));
        AppHost.launch(ArticleDetailsActivity.class, new Intent().putExtra("articleId", "1001"));
        // With the list and the article screen open, at least one new timer must have work
        // waiting.
        assertFalse(noTimerWaitsToRun(before));
        AppHost.leave();
        // After the screens are left, every new timer must end up idle or gone.
        AppHost.waitFor(() -> noTimerWaitsToRun(before));
    }
}
