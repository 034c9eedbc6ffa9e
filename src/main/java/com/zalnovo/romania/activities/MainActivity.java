/*
 * Runs the app's main screen: a content frame that shows either a home fragment or an article
 * list, with a menu fragment behind a sliding menu. onCreate builds the layout and shows the home
 * screen. When a network is available, it also starts background tasks that read RSS feeds into
 * the StorageManager singleton and push them to whatever content fragment is current. Menu choices
 * arrive through switchContent and loadHome, which replace mContent and start loading for the
 * chosen slot. A timer polls a now-playing request through the SpiceManager, and the result is
 * shown in the menu fragment.
 */
package com.zalnovo.romania.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.zalnovo.romania.R;
import com.zalnovo.romania.fragments.ArticleListFragment;
import com.zalnovo.romania.fragments.HomeFragment;
import com.zalnovo.romania.fragments.MainMenuFragment;
import com.zalnovo.romania.models.Article;
import com.zalnovo.romania.models.ArticleNodes;
import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.requests.JsonSpiceService;
import com.zalnovo.romania.requests.NowPlayingRequest;
import com.zalnovo.romania.utils.RssReader;
import com.zalnovo.romania.utils.StorageManager;
import com.zalnovo.romania.utils.Tracking;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SlidingFragmentActivity {
	/**
	 * Feed read by AsyncLoadTitlesOfDay on every load of the home or an article list.
	 */
	public static final String titlesOfDayURL = "http://www.rfi.ro/app/rss/4";
	/**
	 * The fragment in content_frame. It is saved under "mContent" in onSaveInstanceState and
	 * restored in onCreate, and the background tasks read it when they finish reading a feed.
	 */
	private Fragment mContent;
	MediaPlayer mp;
	SearchView searchView;
	MainMenuFragment mainMenuFragment;

	/**
	 * currentPosition starts at 99 until onCreate or switchContent sets it; the menu fragment made
	 * here is replaced by a new one in onCreate.
	 */
	public MainActivity() {
		currentPosition = 99;
		mainMenuFragment = new MainMenuFragment();
	}

	/**
	 * menus and feedUrls are read from resources in onCreate and indexed by the same menu
	 * position, so entry n of one matches entry n of the other.
	 */
	String[] menus;
	String[] feedUrls;
	int currentPosition;
	/**
	 * Requests only run between spiceManager.start in onStart and shouldStop in onStop, so a timer
	 * tick outside that window has no running service.
	 */
	protected SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);
	Timer nowPlayingTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		StorageManager.getInstance().setPlayAllowed(true);
		// When the main layout has no menu_frame, the menu layout becomes the sliding view behind
		// the content. When it has one, the menu is already on screen, so an empty View is put
		// behind and sliding stays off.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			// A swipe anywhere on the content opens the menu. TOUCHMODE_NONE, in the other branch,
			// ignores touches.
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		// A restored mContent keeps the screen shown before recreation; without saved state the
		// home screen is shown.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		if (mContent == null) {
			mContent = new HomeFragment();
		}
		// set the Above View
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent)
				.commit();
		// A fresh menu fragment is made on each onCreate, so the field refers to the one actually
		// attached to menu_frame.
		mainMenuFragment = new MainMenuFragment();
		// set the Behind View
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mainMenuFragment)
				.commit();

		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);

		menus = getResources().getStringArray(R.array.menus);
		feedUrls = getResources().getStringArray(R.array.feed_urls);

		// isInternetAvailable shows a dialog when offline, and in that case none of the feed tasks
		// start.
		if (isInternetAvailable()) {

			new AsyncLoadTitlesOfDay().execute();

			// AsyncLoadXMLFeeds reads currentPosition when it runs and pushes slot 0 to an article
			// list only when it is 0, so with 24 set here that push is skipped unless a menu entry
			// changes it first.
			currentPosition = 24;
			new AsyncLoadXMLFeeds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}

		// In either branch sliding ends up off here. The home button in onOptionsItemSelected or
		// switchContent turns it on again, and closing the menu turns it off while home is shown.
		getSlidingMenu().setSlidingEnabled(false);
		getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				// Each time the menu opens it is refreshed with the article StorageManager holds
				// as playing.
				mainMenuFragment.updatePlayingArticle(StorageManager.getInstance().getPlayingArticle());
			}
		});
		// poll the now playing info every 30 seconds, until onDestroy
		nowPlayingTimer = new Timer();
		// The task runs on the timer's own thread, first 5000 ms after onCreate, and reuses one
		// NowPlayingRequestListener type for every tick.
		nowPlayingTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				spiceManager.execute(new NowPlayingRequest(), "nowPlayingKey",
						-1L, new NowPlayingRequestListener());
			}
		}, 5000, 30000);

		getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				// Closing the menu locks sliding again only on the home screen, so article lists
				// keep swipe access to the menu.
				if (mContent instanceof HomeFragment) {
					getSlidingMenu().setSlidingEnabled(false);
				}
			}
		});
		// Records the home page view with fixed labels; loadHome sends the same call.
		Tracking.getInstance().trackView("accueil", "accueil", "", "", "homepage", "homepage", "", "accueil", "defaut",
				"default", "homepage", "section", "", "", "", "", "", "", "", "roumain");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// onRestart relies on this field, which is set only once the options menu has been
		// created.
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button toggles the menu, allows sliding and refreshes the menu's play buttons.
		case android.R.id.home:
			toggle();
			getSlidingMenu().setSlidingEnabled(true);
			mainMenuFragment.updatePlayButtons();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		spiceManager.start(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		spiceManager.shouldStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the now-playing polling for good; a recreated activity schedules a new timer in
		// onCreate.
		nowPlayingTimer.cancel();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to the activity collapses the search field back to its icon.
		searchView.setIconified(true);
		searchView.setIconified(true);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with getFragment in onCreate under the same key.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	/**
	 * Returns true only when a connectivity manager exists and its active network is both
	 * connected and available. Otherwise it shows a dialog that cannot be cancelled, whose OK
	 * button only dismisses it, and returns false.
	 */
	public boolean isInternetAvailable() {
		boolean connected;
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null && conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isConnected() && conMgr.getActiveNetworkInfo().isAvailable()) {
			connected = true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.noInternet))
					.setTitle("RFI")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			connected = false;
		}

		return connected;
	}

	/**
	 * Puts a new HomeFragment in the content frame, locks sliding, closes the menu after 50 ms,
	 * and fills the screen from stored data after 500 ms while fresh data loads in the background.
	 */
	public void loadHome(View view) {
		HashMap<String, String> labelDict = new HashMap<String, String>();
		labelDict.put("Screen Name:", "Home page");
		getSlidingMenu().setSlidingEnabled(false);
		mContent = new HomeFragment();
		// set the Above View
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent)
				.commit();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
		// Only stored data is used here: the titles of the day, and the feeds in slots 0 and 16,
		// each only if StorageManager holds it.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				// a menu entry opened in the meantime has replaced the home screen
				if (!(mContent instanceof HomeFragment)) {
					return;
				}
				((HomeFragment) mContent).updateTitlesOfDay(StorageManager.getInstance().getTitlesOfDay());
				if (StorageManager.getInstance().feedExists(0)) {
					((HomeFragment) mContent).updateFirstFeedUIThread(StorageManager.getInstance().getFeed(0));
				}
				if (StorageManager.getInstance().feedExists(16)) {
					((HomeFragment) mContent).updateSecondFeedUIThread(StorageManager.getInstance().getFeed(16));
				}
				((HomeFragment) mContent).updatePlayButtons();
			}
		}, 500);
		new AsyncLoadTitlesOfDay().execute();
		// Unlike AsyncLoadXMLFeeds, this task fetches both home slots even when they are already
		// stored, overwriting them.
		new AsyncLoadXMLFeedsForHome().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		Tracking.getInstance().trackView("accueil", "accueil", "", "", "homepage", "homepage", "", "accueil", "defaut",
				"default", "homepage", "section", "", "", "", "", "", "", "", "roumain");
	}

	/**
	 * Play buttons are refreshed only while the home screen is showing.
	 */
	public void updateHome() {
		if (mContent != null && mContent instanceof HomeFragment) {
			((HomeFragment) mContent).updatePlayButtons();
		}

	}

	public void updateContent() {
		if (mainMenuFragment != null) {
			mainMenuFragment.updatePlayButtons();
		}
	}

	/**
	 * Does nothing beyond the offline dialog when there is no network. Position 16 is redirected
	 * to 24: a call with 16 sets currentPosition to 24 and uses menus[24], feedUrls[24] and the
	 * stored emisiuni feed. Both arrays need an entry at every position passed here and at 24.
	 */
	public void switchContent(int position) {
		if (isInternetAvailable()) {
			getSlidingMenu().setSlidingEnabled(true);
			if (position == 16) {
				position = 24;
			}
			currentPosition = position;
			if (position == 24) {
				// The list starts with the stored emisiuni feed, or null if none is stored yet,
				// and with the stored titles of the day; AsyncLoadXMLFeed fills it in later.
				mContent = new ArticleListFragment(position, menus[position], StorageManager.getInstance()
						.emisiuniFeedExists() ? StorageManager.getInstance().getEmisiuniFeed() : null, StorageManager
						.getInstance().getTitlesOfDay(), feedUrls[position]);
				((ArticleListFragment) mContent).setRssCollection(true);
				Tracking.getInstance().trackView("Emisiuni category", "emission", "", "", "accueil", "home_section",
						"", "emission", "defaut", "defaut", "emission", "section", "", "", "", "", "", "", "",
						"roumain");

			} else {
				// Every other position clears the image loader's disk and memory caches, then
				// re-initialises it with a default configuration before the list is built.
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().destroy();
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
				ImageLoader.getInstance().init(config);

				mContent = new ArticleListFragment(position, menus[position],
						StorageManager.getInstance().feedExists(position) ? StorageManager.getInstance().getFeed(
								position) : null, StorageManager.getInstance().getTitlesOfDay(), feedUrls[position]);
				// The case-insensitive match on the menu label picks the journal labels over the
				// generic article labels for tracking.
				boolean isJournal = menus[position].equalsIgnoreCase("jurnal rfi");
				Tracking.getInstance().trackView("Sub categories section pages", isJournal ? "journaux" : "article",
						isJournal ? "jurnal rfi" : menus[position], "", "accueil",
						isJournal ? "jurnal rfi.accueil" : "home_section", "", isJournal ? "journaux" : "article",
						isJournal ? "jurnal rfi" : menus[position], "defaut", isJournal ? "journaux" : menus[position],
						"section", "", "", "", "", "", "", "", "roumain");
			}
			new AsyncLoadTitlesOfDay().execute();
			// AsyncLoadXMLFeed copies currentPosition and mContent when it is constructed, so it
			// must be created after both are set above.
			new AsyncLoadXMLFeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

			// set the Above View
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					getSlidingMenu().showContent();
				}
			}, 50);
		}
	}

	/**
	 * Reads the titles-of-day feed, stores it and passes it to the current fragment of either
	 * type. Any exception is ignored, and the task returns true either way.
	 */
	private class AsyncLoadTitlesOfDay extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				URL urlTitles = new URL(titlesOfDayURL);
				RssFeed fd = RssReader.read(urlTitles);
				StorageManager.getInstance().setTitlesOfDay(fd);
				if (mContent != null && mContent instanceof ArticleListFragment) {
					((ArticleListFragment) mContent).updateTitlesOfDay(fd);
				}
				if (mContent != null && mContent instanceof HomeFragment) {
					((HomeFragment) mContent).updateTitlesOfDay(fd);
				}

			} catch (Exception e) {
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * These fields are set at construction, so a later switchContent call does not redirect this
	 * task's feed or target fragment.
	 */
	private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Boolean> {
		// the menu entry and the screen that the task is started for
		int position = currentPosition;
		Fragment content = mContent;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The slot is the one the task was started for, even when another entry has been
				// opened since. Any failure is only logged and leaves the stored feed as it was.
				URL url = new URL(feedUrls[position]);
				RssFeed f = RssReader.read(url);
				// Slot 24 has its own storage in StorageManager; every other position is saved by
				// index. The fragment is then given the feed read back from storage.
				if (position == 24) {
					StorageManager.getInstance().saveEmisiuniFeed(f);
					if (content != null && content instanceof ArticleListFragment) {
						((ArticleListFragment) content).updateFeed(StorageManager.getInstance().getEmisiuniFeed());
					}
				} else {
					StorageManager.getInstance().saveFeed(f, position);
					if (content != null && content instanceof ArticleListFragment) {
						((ArticleListFragment) content).updateFeed(StorageManager.getInstance().getFeed(
								position));
					}
				}

			} catch (Exception e) {
				Log.e("", e.toString());
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * Fetches slots 0 and 16 only when they are not already stored. Both reads share one try
	 * block, so a failure on slot 0 also skips slot 16 and every update after it.
	 */
	private class AsyncLoadXMLFeeds extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (!StorageManager.getInstance().feedExists(0)) {
					URL url = new URL(feedUrls[0]);
					RssFeed f = RssReader.read(url);
					StorageManager.getInstance().saveFeed(f, 0);
				}
				if (currentPosition == 0 && mContent != null && mContent instanceof ArticleListFragment) {
					((ArticleListFragment) mContent).updateFeed(StorageManager.getInstance().getFeed(0));
				}
				if (mContent != null && mContent instanceof HomeFragment) {
					((HomeFragment) mContent).updateFirstFeedUIThread(StorageManager.getInstance().getFeed(0));
				}
				if (!StorageManager.getInstance().feedExists(16)) {
					URL url = new URL(feedUrls[16]);
					RssFeed f = RssReader.read(url);
					StorageManager.getInstance().saveFeed(f, 16);
				}
				if (mContent != null && mContent instanceof HomeFragment) {
					((HomeFragment) mContent).updateSecondFeedUIThread(StorageManager.getInstance().getFeed(16));
				}

			} catch (Exception e) {
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the homeFeed1 and homeFeed2 resources into slots 0 and 16 on passes i = 0 and 1. An
	 * exception ends the loop, so a failure on the first feed leaves the second unread.
	 */
	private class AsyncLoadXMLFeedsForHome extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			int i = 0;
			try {
				while (i < 2) {
					URL url = new URL(i == 0 ? getString(R.string.homeFeed1) : getString(R.string.homeFeed2));
					RssFeed f = RssReader.read(url);
					StorageManager.getInstance().saveFeed(f, i == 0 ? 0 : 16);
					if (i == 0 && mContent != null && mContent instanceof HomeFragment) {
					}
					if (i == 1 && mContent != null && mContent instanceof HomeFragment) {
					}
					i++;
				}

			} catch (Exception e) {
				Log.e("", e.toString());
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	private class NowPlayingRequestListener implements RequestListener<ArticleNodes> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {

		}

		@Override
		public void onRequestSuccess(ArticleNodes anodes) {
			// Only the first node is used. A null wrapper, an empty node array or a null first
			// node leaves the menu text as it was.
			if (anodes != null && anodes.getNodes() != null && anodes.getNodes().length > 0
					&& anodes.getNodes()[0].getNode() != null) {
				Article article = anodes.getNodes()[0].getNode();

				if (article != null) {
					// The text is built from artist and title: "A" and "T" give "A - T", a title
					// alone gives "T", and when both are empty the menu gets an empty string.
					String text = "";
					if (!TextUtils.isEmpty(article.getArtist())) {
						text = article.getArtist();
					}
					if (!TextUtils.isEmpty(article.getTitle())) {
						if (text.isEmpty()) {
							text = article.getTitle();
						} else {
							text = String.format("%s - %s", text, article.getTitle());
						}
					}
					mainMenuFragment.updateNowPlaying(text);
				}
			}
		}
	}
}
