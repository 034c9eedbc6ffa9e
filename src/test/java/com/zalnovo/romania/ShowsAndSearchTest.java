/*
 * Launches ActivityShowsList and ActivitySearch directly, using the intents that a menu row or a
 * search would send. It waits for their list adapters, then checks the rows and the intent a tap
 * starts. MainActivity is not involved. Each test gets fresh state from AppHost.start, and leave
 * closes the activities it launched.
 */
package com.zalnovo.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalnovo.romania.activities.ActivitySearch;
import com.zalnovo.romania.activities.ActivityShowsList;
import com.zalnovo.romania.activities.ArticleDetailsActivity;
import com.zalnovo.romania.start.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A show's editions, and search. */
@RunWith(RobolectricTestRunner.class)
public class ShowsAndSearchTest {

    @Before
    public void host() throws Exception {
        AppHost.start();
    }

    @After
    public void leave() throws Exception {
        AppHost.leave();
    }

    /**
     * Waits only for the adapter to be set, not for rows, so callers check counts themselves;
     * fails after 15 s.
     */
    static ListView filled(Activity activity, int id) throws Exception {
        ListView list = (ListView) activity.findViewById(id);
        AppHost.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void showListsItsEditionsAndOpensOneAsEdition() throws Exception {
        // The same extras that the shows row in SectionListTest sends.
        Intent start = new Intent().putExtra("feedId", "502").putExtra("title", "En français, s’il vous plait");
        ActivityShowsList activity = AppHost.launch(ActivityShowsList.class, start).get();
        ListView list = filled(activity, R.id.article_shows_listView);
        // Exactly two editions are expected, with no footer counted.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cinéma et littérature", SectionListTest.title(list, 0));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("4004", intent.getStringExtra("articleId"));
        // The title extra is the show's title in upper case. The edition opens with is_article set
        // false, since the default of true would fail the check below.
        assertEquals("EN FRANÇAIS, S’IL VOUS PLAIT", intent.getStringExtra("title"));
        assertFalse(intent.getBooleanExtra("is_article", true));
        assertTrue(intent.getBooleanExtra("is_french", false));
    }

    static ActivitySearch search(String query) {
        // Delivered the way a platform search is, with ACTION_SEARCH and SearchManager.QUERY.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return AppHost.launch(ActivitySearch.class, intent).get();
    }

    @Test
    public void searchListsHitsOfAllWordsAndOpensOne() throws Exception {
        // The query has leading, trailing and doubled spaces, and the test expects exactly one
        // hit, checked by its title and id below.
        ActivitySearch activity = search("  energie   discută ");
        ListView list = filled(activity, R.id.list_search);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Summit european la Bruxelles", SectionListTest.title(list, 0));
        // With hits, the not-found text is GONE, not merely invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.text_search_not_found).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("1003", shadowOf(activity).getNextStartedActivity().getStringExtra("articleId"));
    }

    @Test
    public void searchForASignThatAnAddressReadsGetsAnAnswer() throws Exception {
        // The query contains a percent sign. The test passes once the not-found view becomes
        // visible within waitFor's 15 s.
        ActivitySearch activity = search("energie 100%");
        View notFound = activity.findViewById(R.id.text_search_not_found);
        AppHost.waitFor(() -> notFound.getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchWithoutHitsShowsNotFound() throws Exception {
        ActivitySearch activity = search("vulcan");
        View notFound = activity.findViewById(R.id.text_search_not_found);
        AppHost.waitFor(() -> notFound.getVisibility() == View.VISIBLE);
        // With no hits, the list's adapter is never set.
        assertEquals(null, ((ListView) activity.findViewById(R.id.list_search)).getAdapter());
    }
}
