/*
 * Shows an RSS feed as a list of articles, with a headline-of-the-day ticker above it, and opens a
 * details or shows screen for whatever is tapped. The host pushes data in through updateFeed and
 * updateTitlesOfDay, which swap the stored feed and then rebuild the adapter or ticker on the UI
 * thread. For article lists at position above 1, reaching the bottom runs AsyncLoadXMLFeed, which
 * fetches the next "?page=" of url and appends its items to the shared items list. A Timer rotates
 * the ticker every 10 seconds until onDestroyView cancels it.
 */
package com.zalnovo.romania.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalnovo.romania.R;
import com.zalnovo.romania.activities.ActivityShowsList;
import com.zalnovo.romania.activities.ArticleDetailsActivity;
import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.models.RssItem;
import com.zalnovo.romania.utils.MarqueeView;
import com.zalnovo.romania.utils.RssReader;
import com.zalnovo.romania.utils.ScrollingTextView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleListFragment extends Fragment {
	
	public static final String URL = "url";
	public static final String TITLE = "tit";
	public static final String FEED = "f";
	public static final String TITLES = "titles";
	public static final String POS = "pos";
	
	/**
	 * Number of the last page asked for. Page 1 is the feed handed in, so the first fetch asks for
	 * page 2.
	 */
	int pageNr = 1;
	
	String url;
	
	MarqueeView marquee;
	
	/**
	 * Set by the first ticker touch so that later touches start no more activities. onStart and
	 * onCreateView clear it again.
	 */
	boolean launchingIntent;
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	RssFeed incomingFeed;
	ArrayList<RssItem> items;
	ArticleAdapter adapter;
	ListView listView;
	Boolean loadingMore = true;
	View footerView;
	Boolean footerShown;
	/**
	 * Stays 0 until the first AsyncLoadXMLFeed finishes. While it is 0 that task fetches nothing,
	 * so the first bottom reach only unlocks paging and the second loads page 2.
	 */
	int firstload = 0;
	
	LinearLayout layoutTitles;
	TextView textView;
	String oldText;
	boolean isRssCollection;
	
	int titleOfDayPosition = 0;
	Timer timer;
	
	ScrollView scrollView;
	TextView textScrollingDate;
	ScrollingTextView textScrolling;
	
	
	int position;
	String title;
	RssFeed feed;
	RssFeed titlesOfDay;
	
	public ArticleListFragment() {
	}
	
	/**
	 * feed and titlesOfDay are not put in the saved state. After the framework re-creates the
	 * fragment they stay null until updateFeed and updateTitlesOfDay supply them.
	 */
	public ArticleListFragment(int position, String title, RssFeed feed, RssFeed titlesOfDay, String url) {
		this.position = position;
		this.title = title;
		this.feed = feed;
		this.titlesOfDay = titlesOfDay;
		this.url = url;
	}

	public boolean isRssCollection() {
		return isRssCollection;
	}

	public void setRssCollection(boolean isRssCollection) {
		this.isRssCollection = isRssCollection;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.article_list, null);
		
		// made again by the framework with the empty constructor
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(POS);
			title = savedInstanceState.getString(TITLE);
			url = savedInstanceState.getString(URL);
			isRssCollection = savedInstanceState.getBoolean("rssCollection");
		}
		
		if (getActivity() != null) {
			// title must be non-null here, either from this constructor or from the saved state.
			getActivity().setTitle(this.title.toUpperCase());
		}
		
		launchingIntent = false;
		
		// RGB_565 uses 2 bytes per pixel instead of 4, and images are not kept in the memory
		// cache. A failed load shows the no_photo drawable.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(false)
		.showImageOnFail(R.drawable.no_photo)
		.build();
		imageLoader = ImageLoader.getInstance();
		
		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			View customView = inflater.inflate(R.layout.actionbar_custom_image, null);
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			TextView titleView = (TextView) customView.findViewById(R.id.actionBarTitle);
			titleView.setText(this.title.toUpperCase());
		}
		
		textScrolling = (ScrollingTextView) rootView.findViewById(R.id.article_list_text_scrolling);
		textScrollingDate = (TextView) rootView.findViewById(R.id.article_list_date);
		
		listView = (ListView) rootView.findViewById(R.id.article_list_listView);
		
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				if (isRssCollection) {
					if (getActivity() != null) {
						Intent intent = new Intent(getActivity(), ActivityShowsList.class);
						RssItem itm = feed.getRssItems().get(position);
						String guid = itm.getGuid();
						// Keeps only the part of the guid before its first space as the id, e.g.
						// "4521 extra" gives "4521".
						guid = guid.trim().substring(0, guid.indexOf(" "));
						intent.putExtra("feedId", guid);
						intent.putExtra("title", itm.getTitle());
						startActivity(intent);
					}
				} else {
					if (getActivity() != null) {
						Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
						intent.putExtra("titles", getActivity().getTitle());
						RssItem itm = feed.getRssItems().get(position);
						String guid = itm.getGuid();
						guid = guid.trim().substring(0, guid.indexOf(" "));
						intent.putExtra("articleId", guid);
						// Items in the list titled "jurnal rfi" are opened as a journal entry
						// rather than as an article.
						if (getActivity().getTitle().toString().equalsIgnoreCase("jurnal rfi")) {
							intent.putExtra("is_article", false);
							intent.putExtra("is_jurnal", true);
						} else {
							intent.putExtra("is_article", true);
						}
						startActivity(intent);
					}
				}
			}
		});
		
		// Image loading goes on during a slow scroll and pauses during a fling.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);
		listView.setOnScrollListener(listener);
		
		if (isRssCollection) {
			listView.setBackgroundColor(Color.parseColor("#2A2A2A"));
		}
		
		// A ListView keeps one scroll listener, so in this case the paging listener replaces the
		// pause-on-fling one.
		if (position > 1 && !isRssCollection) {
			// Load the next page once the end of the list is reached
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Example: with 5 rows scrolled off, 4 visible and 9 in total, 5 + 4 = 9 means
					// the last row, which can be the footer, is on screen.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// loadingMore stays true from field init until updateList first runs and while a
					// page is loading, so at most one AsyncLoadXMLFeed runs at a time.
					if (lastInScreen == totalItemCount && totalItemCount > 0) {
						if (!loadingMore) {
							loadingMore = true;
							new AsyncLoadXMLFeed().execute();
						}
					}
				}
			});
			
			footerView = inflater.inflate(R.layout.listview_footer_loadmore, null, false);
			// not an article: a tap on it opens nothing
			listView.addFooterView(footerView, null, false);
			footerShown = true;
			
		}
		// Without a feed, items stays null and updateList draws nothing until updateFeed provides
		// one.
		if (feed != null)
			items = feed.getRssItems();
		
		updateList();
		
		updateScroller();
		
		// Rotate the headline of the day every 10 seconds, until the view is destroyed
		timer = new Timer();
		// First tick after 1 s, then every 10 s. The index is bumped and wrapped in updateScroller
		// on the UI thread, where a touch reads it.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				final FragmentActivity act = getActivity();
				if (act != null) {
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							titleOfDayPosition++;
							updateScroller();
							textScrolling.setSelected(true);
						}
					});
				}
			}
		}, 1000, 10000);
		
		layoutTitles = (LinearLayout) rootView.findViewById(R.id.article_list_layout_titles);
		layoutTitles.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch event opens the headline that is shown at that moment. Returning true
				// consumes every event on the layout. titleOfDayPosition is in range because
				// updateScroller wraps it before the index is used.
				if (!launchingIntent && titlesOfDay != null) {
					launchingIntent = true;
					if (getActivity() != null) {
						Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
						String guid = titlesOfDay.getRssItems().get(titleOfDayPosition).getGuid();
						guid = guid.trim().substring(0, guid.indexOf(" "));
						intent.putExtra("articleId", guid);
						intent.putExtra("is_article", true);
						startActivity(intent);
					}
				}
				return true;
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		launchingIntent = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POS, position);
		outState.putString(TITLE, title);
		outState.putString(URL, url);
		outState.putBoolean("rssCollection", isRssCollection);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the ticker so its task no longer touches views of a destroyed layout.
		timer.cancel();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop ends the loader's work, while onPause only pauses it and onResume restarts it.
		imageLoader.stop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		imageLoader.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		imageLoader.resume();
	}
	
	/**
	 * Wraps the index first, e.g. with 3 headlines an index of 3 goes back to 0. The views are
	 * rewritten only when the title differs from the last one shown, so with a single headline
	 * they are set once.
	 */
	private void updateScroller() {
		if (titlesOfDay != null) {
			if (titleOfDayPosition >= titlesOfDay.getRssItems().size()) {
				titleOfDayPosition = 0;
			}
			RssItem itm = titlesOfDay.getRssItems().get(titleOfDayPosition);
			
			if (oldText == null || !oldText.equalsIgnoreCase(itm.getTitle())) {
				// Shows the publication time as hours and minutes on a 24-hour clock.
				SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
				textScrollingDate.setText(sf.format(itm.getPubDate()));
				textScrolling.setText(itm.getTitle());
				oldText = itm.getTitle();
			}
		}
	}
	
	private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			if (firstload > 0) {
				// a fetch that fails reads as no page, not as the previous one
				incomingFeed = null;
				try {
					// Example: with pageNr at 1 this builds "<url>?page=2" and leaves pageNr at 2.
					String s = String.format("%s?page=%d", url, ++pageNr);
					URL u = new URL(s);
					incomingFeed = RssReader.read(u);
				} catch (Exception e) {
					// the page is asked for again at the next reach
					pageNr--;
					Log.e("", e.toString());
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Collection lists never install the paging listener. Here items are only appended,
			// and the footer, firstload and loadingMore are left alone.
			if (isRssCollection) {
				if (incomingFeed != null) {
					for (RssItem itm : incomingFeed.getRssItems()) {
						items.add(itm);
					}
					adapter.notifyDataSetChanged();
				}
			} else {
				// The footer comes back when a later page brings items after an earlier failure
				// removed it. An empty but non-null page leaves it as it is.
				if (incomingFeed != null && incomingFeed.getRssItems() != null && incomingFeed.getRssItems().size() > 0 && footerShown == false) {
					listView.addFooterView(footerView, null, false);
					footerShown = true;
				}
				// After the first run, a missing page means the end or an error, so the spinner
				// footer goes away.
				if (incomingFeed == null && firstload > 0) {
					listView.removeFooterView(footerView);
					footerShown = false;
				}
				
				if (incomingFeed != null) {
					for (RssItem itm : incomingFeed.getRssItems()) {
						items.add(itm);
					}
					adapter.notifyDataSetChanged();
				}
				firstload = 1;
				// Reopens paging for the next bottom reach, whether or not this fetch succeeded.
				loadingMore = false;
			}
		}
	}
	
	private void updateList() {
		if (items == null || getActivity() == null)
			return;
		
		// Only the first list releases the paging; a later one may come while a page is loading.
		if (adapter == null)
			loadingMore = false;
		// A new adapter is built on each call, over whatever list items currently holds.
		adapter = new ArticleAdapter(getActivity(), R.layout.cell_article_list, items);
		adapter.setNotifyOnChange(true);
		listView.setAdapter(adapter);

	}
	
	/**
	 * Replaces the feed only when it changed: either the size differs or some title at the same
	 * index differs. Example: two 10-item feeds with equal titles in order return early without a
	 * redraw. The redraw is posted to the UI thread, so callers may be on another thread.
	 */
	public void updateFeed(RssFeed f) {
		if (feed == null) {
			feed = f;
			items = feed.getRssItems();
		} else {
			if (feed.getRssItems().size() == f.getRssItems().size()) {
				int size = feed.getRssItems().size();
				boolean different = false;
				
				ArrayList<RssItem> itemsFeed = feed.getRssItems();
				ArrayList<RssItem> itemsF = f.getRssItems();
				
				for (int i = 0; i < size; i++) {
					if (!itemsFeed.get(i).getTitle().equals(itemsF.get(i).getTitle())) {
						different = true;
						break;
					}
				}
				if (!different)
					return;
				else {
					feed = f;
					items = feed.getRssItems();
				}
			} else {
				feed = f;
				items = feed.getRssItems();
			}
		}
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateList();
				}
			});
		}
	}
	
	/**
	 * The ticker text is refreshed at once rather than waiting for the next timer tick.
	 */
	public void updateTitlesOfDay(RssFeed f) {
		titlesOfDay= f;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateScroller();
				}
			});
		}
		
	}
	
	/**
	 * Pulls the first image address out of the item's HTML description. It finds "img src", takes
	 * the first "http" after it, and ends at whichever comes first of an escaped quote (&quot;) or
	 * a plain quote. For `<p><img src="http...jpg">` the result is the text from "http" up to the
	 * closing quote. When the address cannot be found it returns an empty string.
	 */
	public String getImageURL(RssItem item) {
		String desc = item.getDescription();
		String url = "";
		
		String imgSrc = "img src";
		String endOfURL_1 = "&quot;";
		String endOfURL_2 = "\"";
		int imgSrcIndex = desc.indexOf(imgSrc);
		
		if (imgSrcIndex > 0) {
			int httpIndex = desc.indexOf("http", imgSrcIndex);
			int endlinkIndex_1 = desc.indexOf(endOfURL_1, httpIndex);
			int endlinkIndex_2 = desc.indexOf(endOfURL_2, httpIndex);
			
			if (httpIndex == -1 || endlinkIndex_1 == -1 && endlinkIndex_2 == -1)
				return url;
			
			if (endlinkIndex_1 == -1)
				endlinkIndex_1 = endlinkIndex_2;
			
			// Picks the nearer terminator when both are present.
			if (endlinkIndex_2 != -1 && endlinkIndex_1 >= endlinkIndex_2)
				endlinkIndex_1 = endlinkIndex_2;
			
			url = desc.substring(httpIndex, endlinkIndex_1);
		}
		return url;
	}
	
	/**
	 * Rows show the item title and its description image. The background selector depends on
	 * whether this is a collection list.
	 */
	class ArticleAdapter extends ArrayAdapter<RssItem> {
		
		List<RssItem> items;
		int layoutResourceId;
		LayoutInflater inflater;
		
		public ArticleAdapter(Context context, int layoutResourceId, List<RssItem> items) {
			super(context, layoutResourceId, items);
			this.items = items;
			this.layoutResourceId = layoutResourceId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Reuses a recycled row when the list passes one in, and inflates a new one only when
			// it does not.
			if (v == null) {
				v = inflater.inflate(layoutResourceId, null);
			}
			
			RssItem item = items.get(position);
			
			TextView titleText = (TextView) v.findViewById(R.id.cell_article_list_title);
			ImageView imageView = (ImageView) v.findViewById(R.id.cell_article_list_image);
			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.cell_article_relative_layout);
			
			titleText.setText(item.getTitle());
			String imageUrl = getImageURL(item);
			
			// The loader fetches the image asynchronously into the row's image view, using the
			// options built in onCreateView.
			imageLoader.displayImage(imageUrl, imageView, options, new SimpleImageLoadingListener());
			
			if (isRssCollection) {
				layout.setBackgroundResource(R.drawable.cell_article_background_selector_gray);
			} else {
				layout.setBackgroundResource(R.drawable.cell_article_background_selector);
			}
			
			
			return v;
		}
		
	}
	
}
