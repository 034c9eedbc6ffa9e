/*
 * Runs a search passed in by the system search UI, loads the matching RSS feed on a background
 * thread and lists its items as titles with thumbnails. A search intent reaches handleIntent from
 * both onCreate and onNewIntent. handleIntent encodes the query and calls search, which stores it
 * in searchQuery, shows a progress dialog and starts AsyncLoadXMLFeeds. That task writes the
 * shared feed field, and updateList then shows it. Tapping a row opens the article screen with an
 * id cut from the item's guid.
 */
package com.zalnovo.romania.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalnovo.romania.R;
import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.models.RssItem;
import com.zalnovo.romania.utils.Constants;
import com.zalnovo.romania.utils.RssReader;
import com.zalnovo.romania.utils.Tracking;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ActivitySearch extends SherlockActivity{

	ProgressDialog progressDialog;
	/**
	 * Written on the background thread by AsyncLoadXMLFeeds and read on the main thread by
	 * updateList and the row click listener; it is replaced only when a read succeeds.
	 */
	RssFeed feed;
	ListView listView;
	TextView textNotFound;
	List<RssItem> items = new ArrayList<RssItem>();
	ImageLoader imageLoader;
	DisplayImageOptions options;
	String searchQuery;
	/**
	 * Set after the first tap on the custom back button, so repeated taps call onBackPressed only
	 * once.
	 */
	boolean backPressed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		setTitle("CĂUTARE");
		
		imageLoader = ImageLoader.getInstance();
		
		// RGB_565 uses 2 bytes per pixel instead of 4, and images are not kept in the memory
		// cache. Failed loads show the no_photo drawable.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(false)
		.showImageOnFail(R.drawable.no_photo)
		.build();	
		
		textNotFound = (TextView)findViewById(R.id.text_search_not_found);
		
		listView = (ListView)findViewById(R.id.list_search);
		
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				
				Intent intent = new Intent(ActivitySearch.this, ArticleDetailsActivity.class);
				
				// The position indexes feed directly because updateList builds the adapter from
				// this same list.
				RssItem itm = feed.getRssItems().get(position);
				String guid = itm.getGuid().trim();
				// The guid must contain a space; the id is the text before the first one, so "123
				// abc" gives "123".
				guid = guid.substring(0, guid.indexOf(" "));
				
				intent.putExtra("articleId", guid);
				// The shows list sends false for this flag when it opens the same screen.
				intent.putExtra("is_article", true);
									
				startActivity(intent);
			}
		});
		
		//Custom ActionBar
		ActionBar actionBar = getActionBar();
		
		// Inflated with no parent, so the bar's custom view sets its own layout params.
		View customView = getLayoutInflater().inflate(R.layout.actionbar_back_custom_image, null);
		actionBar.setCustomView(customView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		TextView title = (TextView)customView.findViewById(R.id.actionBarTitleBack);
		title.setText("CĂUTARE");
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
		
		handleIntent(getIntent());
	}
	
	@Override
	public void onBackPressed() {
		// finish runs after the default back handling.
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	  }
	 
	 @Override
	  protected void onStop() {
	    super.onStop();
	  }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 // The image loader is paused, resumed and stopped together with the activity, so
		 // thumbnail work halts while the screen is hidden.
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
	
	@Override 
	public void onNewIntent(Intent intent) {
	    // Stores the new intent so that later getIntent calls return the latest search.
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Trims the query, turns each run of spaces into one %20 and encodes every other
			// character that a path would read, so "  a   b? " becomes "a%20b%3F". The QUERY extra
			// must be present.
			query = Uri.encode(query.trim().replaceAll(" +", " "));
			search(query);
		}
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
	
	private void search(String query) {
		// The background task reads the query from this field, so it must be set before the task
		// starts.
		searchQuery = query;
		
		progressDialog = ProgressDialog.show(this, "", "Căutare...", true);
		// Runs on the thread pool, so it does not wait behind other AsyncTasks in the app.
		new AsyncLoadXMLFeeds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		
		// The encoded query is sent both on its own and inside the "recherche.%s" label.
		Tracking.getInstance().trackView("Search pages", "services", "recherche", "", query, String.format("recherche.%s", query), "", "services", "recherche", "defaut", "services", "services", "recherche", "", "", "", "", "", "", "roumain");
	}
	
	private void updateList() {
		// A later search hides the not-found text, or clears the list, of an earlier one.
		if(feed != null && feed.getRssItems() != null && feed.getRssItems().size() > 0) {
			textNotFound.setVisibility(View.GONE);
			ArticleAdapter adapter = new ArticleAdapter(ActivitySearch.this, R.layout.cell_article_list, feed.getRssItems());
			adapter.setNotifyOnChange(true);
			
			listView.setAdapter(adapter);
		}
		else {
			listView.setAdapter(null);
			textNotFound.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Keeps a row's child views on the row through its tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView titleText;
		ImageView imageView;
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
			// A null view means there is no recycled row, so a new one is inflated and tagged.
			// Otherwise the holder stored in the tag is reused.
			if(view == null) {
				view = inflater.inflate(this.layoutResourceId, null);
				viewHolder = new ViewHolder();
				
				viewHolder.titleText = (TextView)view.findViewById(R.id.cell_article_list_title);
				viewHolder.imageView = (ImageView)view.findViewById(R.id.cell_article_list_image);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			
			RssItem item = this.items.get(position);
			viewHolder.titleText.setText(item.getTitle());
			
			// Clears the picture a recycled row still holds from an earlier item before the new
			// one loads.
			viewHolder.imageView.setImageResource(0);
			String imageUrl = getImageURL(item);
			// Items with no image URL in their description show the placeholder, and no load is
			// started.
			if(TextUtils.isEmpty(imageUrl))
				viewHolder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.no_photo));
			else 
				imageLoader.displayImage(imageUrl, viewHolder.imageView, options);
			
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
			
			// Continues only if a URL start was found and at least one closing marker follows it.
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
	
	private class AsyncLoadXMLFeeds extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			try 
			{
				// searchQuery is already encoded and goes into the path as is.
				URL url = new URL(String.format(Constants.SEARCH_URL, searchQuery));
				
		        // The task's return value below reports whether this read threw.
		        feed = RssReader.read(url);
	        } 
	        catch(Exception e) 
	        {
	            Log.e("", e.toString());
	        	return false;
	        }
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.cancel();
			// On failure the list and not-found text keep their last state, and only the dialog is
			// dismissed.
			if(result && feed != null) {
				updateList();
			}
		}
		
	}
}
