/*
 * Shows the articles of one show, given by the feedId and title extras, as a gray list and puts a
 * "title of the day" with its time in a ticker line. onCreate builds the custom action bar and
 * starts two background loads. AsyncLoadShows fills shows and then calls updateList, and
 * AsyncLoadTitlesOfDay fills titlesOfDay and then calls updateScroller. Tapping a row opens the
 * article screen with the show title, the id cut from the guid and a flag for the French show. All
 * setup in onCreate sits in one try block, so any exception is logged and the rest of the setup is
 * skipped.
 */
package com.zalnovo.romania.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalnovo.romania.R;
import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.models.RssItem;
import com.zalnovo.romania.utils.RssReader;
import com.zalnovo.romania.utils.Tracking;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ActivityShowsList extends SherlockActivity{

	ProgressDialog progressDialog;
	/**
	 * titlu holds the title extra in upper case; it is reused for the article screen and the
	 * tracking call.
	 */
	String feedId, titlu;
	ListView listView;
	RssFeed shows;
	RssFeed titlesOfDay;
	TextView textScrolling, textScrollingDate;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	/**
	 * Index into titlesOfDay's items for the ticker; updateScroller wraps it back to 0.
	 */
	int titleOfDayPosition = 0;
	/**
	 * Set after the first tap on the custom back button, so repeated taps call onBackPressed only
	 * once.
	 */
	boolean backPressed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		try{
			setContentView(R.layout.activity_shows);
			
			// RGB_565 uses 2 bytes per pixel instead of 4. Images skip the memory cache, and
			// failures show no_photo.
			options = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.cacheInMemory(false)
			.showImageOnFail(R.drawable.no_photo)
			.build();
			
			imageLoader = ImageLoader.getInstance();
			
			//Custom ActionBar
			ActionBar actionBar = getActionBar();
			 
			View customView = getLayoutInflater().inflate(R.layout.actionbar_back_custom_image, null);
			actionBar.setCustomView(customView);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			
			TextView titleBack = (TextView)customView.findViewById(R.id.actionBarTitleBack);
			
			ImageButton btnBack = (ImageButton)customView.findViewById(R.id.actionBarBackButton);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!backPressed){
						onBackPressed();
						backPressed = true;
					}
				}
			});
			
			// feedId and title are read from the extras. A missing title makes toUpperCase throw,
			// which sends control to the catch block below.
			Bundle bundle = getIntent().getExtras();
			feedId = bundle.getString("feedId");
			setTitle(bundle.getString("title").toUpperCase(Locale.getDefault()));
			titleBack.setText(bundle.getString("title").toUpperCase(Locale.getDefault()));
			titlu = bundle.getString("title").toUpperCase(Locale.getDefault());
			
			textScrolling = (TextView) findViewById(R.id.article_shows_text_scrolling);
			textScrollingDate = (TextView) findViewById(R.id.article_shows_date_scroll);
			listView = (ListView)findViewById(R.id.article_shows_listView);
	
			listView.setItemsCanFocus(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					
					Intent intent = new Intent(ActivityShowsList.this, ArticleDetailsActivity.class);

					intent.putExtra("title", titlu);
					
					// The position indexes shows directly because updateList builds the adapter
					// from the same list.
					RssItem itm = shows.getRssItems().get(position);
					String guid = itm.getGuid().trim();
					// The guid must contain a space; the id is the text before it, so "42 xyz"
					// gives "42".
					guid = guid.substring(0, guid.indexOf(" "));
					
					intent.putExtra("articleId", guid);
					intent.putExtra("is_article", false);
					// The match is case-insensitive but exact otherwise, including the typographic
					// apostrophe.
					intent.putExtra("is_french", itm.getEmisiune().equalsIgnoreCase("En français, s’il vous plait"));
						
					startActivity(intent);
				}
			});
			listView.setBackgroundColor(Color.parseColor("#2A2A2A"));
	
			// The show list and its progress dialog are started only for a non-empty feedId. The
			// cancel in AsyncLoadShows.onPostExecute relies on this dialog existing.
			if(!TextUtils.isEmpty(feedId)) {
				progressDialog = ProgressDialog.show(this, "", "Se încarcă emisiunea...", true);
				new AsyncLoadShows().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
				
			// Uses the default executor, while the show load uses the thread pool, so the two
			// downloads can overlap.
			new AsyncLoadTitlesOfDay().execute();
			
			// The last argument picks the language tag: "francais" for the French show, otherwise
			// "roumain".
			Tracking.getInstance().trackView("Emisiuni section pages", "emission", titlu, "", "accueil", String.format("%s.accueil", titlu), "", "emission", titlu, "defaut", "emission", "section", "", "", "", titlu, "", "", "", titlu.equalsIgnoreCase("EN FRANÇAIS, S’IL VOUS PLAIT") ? "francais" : "roumain");
		}
		catch(Exception e){
			Log.e("", e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish runs after the default back handling.
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				this.finish();
				break;
	
			default:
				break;				
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The image loader is paused, resumed and stopped together with the activity.
		imageLoader.resume();
	}
	 
	 @Override
	 public void onDestroy() 
	 {
		 super.onDestroy();
		 imageLoader.stop();
	 }
	 
	 @Override
	public void onPause() {
		super.onPause();
		imageLoader.pause();
	}
	 
	public void updateScroller() {
		if(titlesOfDay != null){
			
			// Wraps to the first item when the index reaches the item count, so with 5 items an
			// index of 5 becomes 0. At least one item is needed for the get below.
			if(titleOfDayPosition >= titlesOfDay.getRssItems().size())
				titleOfDayPosition = 0;
			
			RssItem itm = titlesOfDay.getRssItems().get(titleOfDayPosition);
			// Shows the publication time in 24-hour form, such as 14:05, in the device's default
			// time zone.
			SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
			
			textScrollingDate.setText(sf.format(itm.getPubDate()));
			textScrolling.setText(itm.getTitle());
		}
	}
	
	public void updateList() {
		// With no loaded feed the list keeps whatever adapter it had, which is none after the
		// first load.
		if(shows != null && shows.getRssItems() != null){
			ArticleAdapter adapter = new ArticleAdapter(ActivityShowsList.this, R.layout.cell_article_list, shows.getRssItems());
			adapter.setNotifyOnChange(true);
			
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Keeps a row's child views on the row through its tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView titleText;
		ImageView imageView;
		RelativeLayout layout;
	}
	
	class ArticleAdapter extends ArrayAdapter<RssItem> {
	
		LayoutInflater inflater;
		int layoutResourceId;
		List<RssItem> items;
		
		public ArticleAdapter(Context context, int textViewResourceId, List<RssItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.layoutResourceId = textViewResourceId;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			ViewHolder viewHolder = null;
			if(view == null) {
				view = inflater.inflate(this.layoutResourceId, null);
				viewHolder = new ViewHolder();
				
				viewHolder.titleText = (TextView)view.findViewById(R.id.cell_article_list_title);
				viewHolder.imageView = (ImageView)view.findViewById(R.id.cell_article_list_image);
				viewHolder.layout = (RelativeLayout)view.findViewById(R.id.cell_article_relative_layout);
				
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			
			RssItem item = this.items.get(position);
			viewHolder.titleText.setText(item.getTitle());
			// Clears the picture left from an earlier item in a recycled row.
			viewHolder.imageView.setImageResource(0);
			// The URL is passed on even when getImageURL returns "", which happens when no image
			// link is found.
			imageLoader.displayImage(getImageURL(item), viewHolder.imageView, options);
			
			// Set on every bind, so recycled rows always carry the gray selector background.
			viewHolder.layout.setBackgroundResource(R.drawable.cell_article_background_selector_gray);
						
			return view;
		}
	}
	
	public String getImageURL(RssItem item)
	{
		String desc = item.getDescription();
		String url = "";
		
		int imgSrcIndex = desc.indexOf("img src");
		if (imgSrcIndex > 0)
		{
			int httpIndex = desc.indexOf("http", imgSrcIndex);
			
			int endlinkIndex = desc.indexOf("&quot;", httpIndex);
			int endlinkIndex2 = desc.indexOf("\"", httpIndex);
			
			if (httpIndex != -1 && !(endlinkIndex == -1 && endlinkIndex2 == -1))
			{
				if (endlinkIndex == -1)
					endlinkIndex = endlinkIndex2;
				
				// Once a missing marker takes the other's value, the code keeps the smaller of the
				// two end indexes.
				if (endlinkIndex2 == -1 || endlinkIndex < endlinkIndex2)
				{
					
				}
				else
				{
					endlinkIndex = endlinkIndex2;
				}
				url = desc.substring(httpIndex, endlinkIndex);
				
			}
		}
		return url;
	}
	
	private class AsyncLoadShows extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			try 
			{
				URL urlShow = new URL(String.format("http://www.rfi.ro/app/rss/emisiuni/articole/%s", feedId));
				
				// If the read throws, shows keeps its previous value, which is null on first load.
				// The task still returns true.
				shows = RssReader.read(urlShow);
	        } 
	        catch(Exception e) 
	        {
	            Log.e("", e.toString());
	        }
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.cancel();			
			// Runs whether or not the read succeeded; updateList itself skips a null feed.
			updateList();
		}
	}
	
	private class AsyncLoadTitlesOfDay extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			try 
			{
				URL urlTitles = new URL(MainActivity.titlesOfDayURL);
				
				// If the read throws, titlesOfDay stays null, and updateScroller then leaves the
				// ticker text unchanged.
				titlesOfDay = RssReader.read(urlTitles);
	        } 
	        catch(Exception e) 
	        {
	            Log.e("", e.toString());
	        }
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			updateScroller();
		}
	}
}
