/*
 * Runs as a single Robolectric test that starts the app through AppHost and MainActivity. It waits
 * until the home headline has text and both home pagers have adapters. It then prints the date and
 * headline, each pager's page titles, and the side menu's items to standard output. It asserts
 * nothing and does not call AppHost.leave.
 */
package com.zalnovo.romania.start;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovo.romania.R;
import com.zalnovo.romania.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, MainActivity launched, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.start();
        // Built with Robolectric directly, not AppHost.launch, so the activity is not in AppHost's
        // list of launched activities.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView headline = (TextView) activity.findViewById(R.id.home_text_scrolling);
        ViewPager first = (ViewPager) activity.findViewById(R.id.home_first_pager);
        ViewPager second = (ViewPager) activity.findViewById(R.id.home_second_pager);
        // Fails with an AssertionError if all three are not ready within 15 s.
        AppHost.waitFor(() -> headline.length() > 0 && first.getAdapter() != null && second.getAdapter() != null);

        TextView time = (TextView) activity.findViewById(R.id.home_text_date);
        System.out.println("Headline of the day: " + time.getText() + " " + headline.getText());
        print("Actualitate", first);
        print("Emisiuni", second);
        System.out.println("Side menu:");
        ListView menu = (ListView) activity.findViewById(R.id.main_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each menu item is printed through its toString.
            System.out.println("  " + menu.getAdapter().getItem(i));
        }
    }

    private static void print(String name, ViewPager pager) {
        // The cast requires the pager's adapter to be a FragmentStatePagerAdapter. getItem builds
        // a fragment for each index, and the page title is read from that fragment's arguments.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        System.out.println(name + ":");
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + adapter.getItem(i).getArguments().getString("title"));
        }
    }
}
