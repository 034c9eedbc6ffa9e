/*
 * Drives MainActivity under Robolectric through its side menu. Each test starts the app through
 * AppHost, waits for the home pagers, opens the sliding menu, then taps a menu row to put an
 * ArticleListFragment in the content frame. Rows and titles are read from views that the adapter
 * builds. Paging is provoked by selecting the last item until a row count is reached. A tap on a
 * row or on the headline area is checked through the intent the activity starts next. After each
 * test, AppHost.leave tears down the launched activities and waits for background tasks.
 */
package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovo.romania.activities.ActivityShowsList;
import com.zalnovo.romania.activities.ArticleDetailsActivity;
import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.fragments.ArticleListFragment;
import com.zalnovo.romania.fragments.HomeFragment;
import com.zalnovo.romania.start.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Section lists and the shows list from the side menu, the headline touch on a section list, and the logo. */
@RunWith(RobolectricTestRunner.class)
public class SectionListTest {

    /**
     * The controller is kept so that a test can recreate the activity. The activity field stays
     * the instance from before any recreate.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Must run before the launch: it resets shared state and points HTTP at the local feed
        // service, so the activity's first loads reach it.
        AppHost.start();
        controller = AppHost.launch(MainActivity.class, null);
        activity = controller.get();
        // the home screen has loaded both pagers before the user opens a section, as on a device
        ViewPager first = (ViewPager) activity.findViewById(R.id.home_first_pager);
        ViewPager second = (ViewPager) activity.findViewById(R.id.home_second_pager);
        // waitFor runs the main looper until both adapters exist, failing after 15 s.
        AppHost.waitFor(() -> first.getAdapter() != null && second.getAdapter() != null);
        // Clicking android.R.id.home opens the sliding menu (SideMenuTest asserts this), so
        // openSection can tap its rows.
        shadowOf(activity).clickMenuItem(android.R.id.home);
    }

    @After
    public void leave() throws Exception {
        AppHost.leave();
    }

    /**
     * row is a zero-based position in the menu adapter. Returns the section's list once it holds
     * at least one article row.
     */
    ListView openSection(int row) throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.main_menu_list);
        // A fresh row view from the adapter is passed to performItemClick, with position and id
        // both set to row.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        // Idling 100 ms lets the fragment transaction run before the content frame is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ArticleListFragment);
        ListView list = (ListView) activity.findViewById(R.id.article_list_listView);
        // rows() leaves out the footer, so a list showing only "load more" does not count as
        // filled.
        AppHost.waitFor(() -> list.getAdapter() != null && rows(list) > 0);
        return list;
    }

    /**
     * Passing a null convertView makes getView build a new row from the adapter's data, so any
     * position can be read, even one that is not laid out.
     */
    static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.cell_article_list_title)).getText().toString();
    }

    /** The list's rows, its "load more" footer left out. */
    static int rows(ListView list) {
        // For example, 10 articles plus one footer give a count of 11 and 10 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * A reach of the end while a page loads is ignored, so the user scrolls to the end of the list
     * again until the condition holds.
     */
    static void scrollToTheEndUntil(ListView list, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each scroll, so a condition already met returns without
        // scrolling. Otherwise the last adapter position (the footer included) is selected, and
        // populateItems lays out the children so the list's scroll handling sees the end; waitFor
        // then idles 100 ms and retries.
        AppHost.waitFor(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            list.setSelection(list.getAdapter().getCount() - 1);
            shadowOf(list).populateItems();
            return false;
        });
    }

    @Test
    public void sectionListsItsFeedPagesOnAndOpensArticles() throws Exception {
        ListView list = openSection(2);
        // Tapping a section row also closes the menu.
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertEquals("Știre internațională 1", title(list, 0));

        // the end of the list is in sight: the first reach only arms the paging, then page 2, then 3
        for (int pages : new int[] {10, 11}) {
            // The targets 10 and then 11 require the list to grow past its first ten rows, so
            // position 10 exists for the check below.
            scrollToTheEndUntil(list, () -> rows(list) >= pages);
        }
        // Position 10 is the eleventh row, the first one beyond ten.
        assertEquals("Știre internațională 11", title(list, 10));

        // getChildAt(0) is the laid-out first row, tapped with position 0 and id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2000", intent.getStringExtra("articleId"));
        assertTrue(intent.getBooleanExtra("is_article", false));
    }

    @Test
    public void sectionListMadeAgainKeepsItsSection() throws Exception {
        // The section opened here is the one whose title is checked after recreation.
        openSection(2);
        // as after the system has let the app go
        controller.recreate();
        // controller.get() now returns the recreated activity, so the title must come back from
        // saved state.
        assertEquals("INTERNAȚIONAL", controller.get().getTitle());
    }

    @Test
    public void journalRowOpensAsJournal() throws Exception {
        // Menu row 10 is a journal section, and its rows carry different flags than articles.
        ListView list = openSection(10);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("3001", intent.getStringExtra("articleId"));
        assertTrue(intent.getBooleanExtra("is_jurnal", false));
        // The default of true means this passes only if is_article is present and set to false.
        assertFalse(intent.getBooleanExtra("is_article", true));
    }

    @Test
    public void tickerRotatesAndItsTouchOpensTheHeadline() throws Exception {
        openSection(2);
        TextView headline = (TextView) activity.findViewById(R.id.article_list_text_scrolling);
        // The first wait ensures the ticker has text. The second wait passes only once that text
        // has been replaced.
        AppHost.waitFor(() -> headline.length() > 0);
        String first = headline.getText().toString();
        AppHost.waitFor(() -> !headline.getText().toString().equals(first));

        // Settles pending posts so that the date and headline read next belong together.
        shadowOf(Looper.getMainLooper()).idle();
        TextView time = (TextView) activity.findViewById(R.id.article_list_date);
        // Built in the same "date headline" form as the keys looked up below.
        String shown = time.getText() + " " + headline.getText();
        // Only an ACTION_DOWN at (1, 1) is sent to the titles layout, so the headline must open on
        // touch down alone.
        activity.findViewById(R.id.article_list_layout_titles).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(HomeTest.HEADLINES.get(shown), shadowOf(activity).getNextStartedActivity().getStringExtra("articleId"));
    }

    @Test
    public void showsRowListsShowsInGrayAndOpensOne() throws Exception {
        // Menu row 16 lists shows, not articles.
        ListView list = openSection(16);
        assertEquals("EMISIUNI", activity.getTitle());
        assertEquals("En français, s’il vous plait", title(list, 1));
        // getCreatedFromResId gives the drawable resource the row's background was inflated from.
        assertEquals(R.drawable.cell_article_background_selector_gray,
                shadowOf(list.getAdapter().getView(1, null, list).findViewById(R.id.cell_article_relative_layout).getBackground()).getCreatedFromResId());

        // A show row opens ActivityShowsList with the show's feed id and title, not an article.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityShowsList.class.getName(), intent.getComponent().getClassName());
        assertEquals("502", intent.getStringExtra("feedId"));
        assertEquals("En français, s’il vous plait", intent.getStringExtra("title"));
    }

    @Test
    public void logoGoesBackHome() throws Exception {
        openSection(2);
        // openSection closed the menu, so it is opened again to reach the logo.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        activity.findViewById(R.id.main_menu_image_logo).performClick();
        // Waits until the content frame again holds the HomeFragment.
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        // The home pager is in the view tree again.
        assertNotEquals(null, activity.findViewById(R.id.home_first_pager));
    }
}
