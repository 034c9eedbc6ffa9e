/*
 * Shows one article's details, fetched by id through a RoboSpice request whose listener stores the
 * result and fills the screen in setupArticle. A headline ticker is loaded from an RSS feed by a
 * background task and advanced by a Timer every ten seconds. Touching the ticker loads that
 * headline's article into this same screen. The play button streams the article's audio through
 * the MediaPlayer shared in StorageManager, and two buttons share the article as plain text or
 * through the Facebook share dialog. The request manager runs between onStart and onStop, and the
 * image loader and timer follow the other lifecycle callbacks.
 */
package com.zalnovo.romania.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.zalnovo.romania.R;
import com.zalnovo.romania.models.Article;
import com.zalnovo.romania.models.ArticleNodes;
import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.models.RssItem;
import com.zalnovo.romania.requests.ArticleDetailRequest;
import com.zalnovo.romania.requests.JsonSpiceService;
import com.zalnovo.romania.utils.Constants;
import com.zalnovo.romania.utils.RssReader;
import com.zalnovo.romania.utils.StorageManager;
import com.zalnovo.romania.utils.Tracking;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads its input from the launching intent's extras: "articleId", "is_article", "is_french",
 * "is_jurnal", "title" and "titles".
 */
public class ArticleDetailsActivity extends SherlockActivity {

	ImageLoader imageLoader;

	LinearLayout playLayout;
	ProgressDialog progressDialog;
	ProgressBar progressBar;

	/**
	 * Bound to JsonSpiceService, started in onStart and told to stop in onStop. Every article
	 * request here uses the same cache key, "articleKey".
	 */
	protected SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);

	Article article;

	String articleId;
	/**
	 * Together with isJournal, chooses the tracking labels. In every nested choice isJournal is
	 * tested first, so a journal is labelled as a journal even when isArticle is also true.
	 */
	boolean isArticle;
	boolean isJournal;

	TextView titleView;
	TextView textAuthorView;
	TextView textDateView;
	ImageView imageView;
	TextView webViewTeaser;
	WebView webView;
	ImageButton playButton;
	ImageButton shareButton;
	ImageButton fbButton;
	TextView textScrolling;
	TextView textScrollingDate;
	TextView textCountry;

	LinearLayout layoutTitles;
	/**
	 * Lets the custom back button trigger onBackPressed only once, since a second tap could land
	 * before the activity has finished.
	 */
	boolean backPressed;
	/**
	 * True while a request started from the ticker is pending. It blocks further ticker touches
	 * until setupArticle or a failed or empty response resets it.
	 */
	boolean launchingIntent;

	/**
	 * Stays null until the background feed read succeeds, which is why updateScroller and the
	 * touch handler check it first.
	 */
	RssFeed titlesOfDay;
	/**
	 * Index of the headline shown in the ticker. The timer increments it, and updateScroller wraps
	 * it back to 0.
	 */
	int titleOfDayPosition = 0;
	Timer titlesTimer;

	/**
	 * Only picks the last tracking label in setupArticle: "francais" or "roumain".
	 */
	boolean isFrench;

	TextView textTitleView;

	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	private ShareDialog shareDialog;

	private CallbackManager callbackManager;
	private AccessToken accessToken;
	private AccessTokenTracker accessTokenTracker;

	private boolean pendingPublishReauthorization = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_details);

		setTitle("ARTICOL");

		// The SDK is initialized before the CallbackManager and ShareDialog below are created. Its
		// callback only records the current token and logs whether one exists.
		FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {

			@Override
			public void onInitialized() {
				accessToken = AccessToken.getCurrentAccessToken();

				if (accessToken == null) {
					Log.d("facebook_tag", "not log in yet");
				}
				else {
					Log.d("facebook_tag", "Logged in");
				}
			}
		});

		callbackManager = CallbackManager.Factory.create();

		// Keeps accessToken in step with login and logout events after startup.
		accessTokenTracker = new AccessTokenTracker() {
					@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken,
					AccessToken newAccessToken) {
				accessToken = newAccessToken;
			}
		};

		launchingIntent = false;
		imageLoader = ImageLoader.getInstance();

		// The custom view goes on the platform action bar. The Sherlock action bar flags then hide
		// the home, logo and title and show only the custom view.
		ActionBar actionBar = getActionBar();
		LayoutInflater inflater = getLayoutInflater();
		// Getting custom view
		View customView = inflater.inflate(R.layout.actionbar_back_custom_image, null);
		// Setting custom view to action bar
		actionBar.setCustomView(customView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		titleView = (TextView) customView.findViewById(R.id.actionBarTitleBack);
		titleView.setText("ARTICOL");
		ImageButton btnBack = (ImageButton) customView.findViewById(R.id.actionBarBackButton);

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set after onBackPressed, which also calls finish, so repeated taps
				// while the activity closes are ignored.
				if (!backPressed) {
					onBackPressed();
					backPressed = true;
				}

			}
		});

		textTitleView = (TextView) findViewById(R.id.article_detail_title);
		textAuthorView = (TextView) findViewById(R.id.article_detail_author_date);
		textDateView = (TextView) findViewById(R.id.article_detail_date);
		imageView = (ImageView) findViewById(R.id.article_detail_image);
		textScrolling = (TextView) findViewById(R.id.article_detail_text_scrolling);
		textScrollingDate = (TextView) findViewById(R.id.article_detail_date_scroll);
		playLayout = (LinearLayout) findViewById(R.id.article_detail_play);

		progressBar = (ProgressBar) findViewById(R.id.progress_facebook);

		textCountry = (TextView) findViewById(R.id.article_detail_country);

		webView = (WebView) findViewById(R.id.article_detail_web);
		// JavaScript and plugins are switched on so the HTML body loaded in setupArticle can run
		// its scripts and embedded media.
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);

		shareDialog = new ShareDialog(ArticleDetailsActivity.this);

		// Returning true from shouldOverrideUrlLoading keeps the WebView from following links
		// tapped inside the article body, so the body stays on screen.
		WebViewClient client = new WebViewClient() {

					@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {

			}

		};

		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());

		webViewTeaser = (TextView) findViewById(R.id.article_teaser_web);

		shareButton = (ImageButton) findViewById(R.id.article_detail_share);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				share();
			}
		});

		fbButton = (ImageButton) findViewById(R.id.article_detail_facebook);
		fbButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog is opened only when link content can be shown; otherwise the tap does
				// nothing. shareFB disables this button until the next onStart.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					Log.d("facebook_tag", "ShareDialog.canShow");
										shareFB();
				}

			}

		});

		playButton = (ImageButton) findViewById(R.id.article_detail_button_play);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the audio. If the shared player is busy, it is stopped, reset and marked
				// idle. The text is then rebuilt the same way play() stores it, for example
				// reference "Y" and title "X" give "Y: X". If that text matches the stored playing
				// article, ignoring case, this article was playing and the tap just stops it.
				// Otherwise another article was playing, so this one is started instead.
				if (StorageManager.getInstance().getMp().isPlaying() || StorageManager.getInstance().getMp().isLooping()) {
					StorageManager.getInstance().getMp().stop();
					StorageManager.getInstance().trackStreamStop();

					StorageManager.getInstance().getMp().reset();
					StorageManager.getInstance().setPlayStatus(Constants.PlayStatus.PLAYING_NONE);

					playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));

					String text = article.getTitle();
					if (!TextUtils.isEmpty(article.getField_emisiune_reference())) {
						text = String.format("%s: %s", article.getField_emisiune_reference(), article.getTitle());
					}

					if (text.equalsIgnoreCase(StorageManager.getInstance().getPlayingArticle())) {
						StorageManager.getInstance().setPlayingArticle("");
					}
					else {
						StorageManager.getInstance().setPlayingArticle("");
						play();
					}
				}
				else {
					play();
				}
			}
		});

		// "titles" is applied after "title", so when both extras are present the "titles" value is
		// the one shown.
		Bundle bundle = getIntent().getExtras();
		articleId = bundle.getString("articleId");
		isArticle = bundle.getBoolean("is_article");
		isFrench = bundle.getBoolean("is_french");
		isJournal = bundle.getBoolean("is_jurnal");

		String title = bundle.getString("title");

		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
			titleView.setText(title);
		}

		title = bundle.getString("titles");

		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
			titleView.setText(title);
		}

		// until onDestroy; the position moves on the UI thread, where a touch reads it
		titlesTimer = new Timer();
		// The first tick comes after 1 s and then every 10 s. Work is posted to the UI thread, so
		// the views and the position are only touched there. The first tick already moves from
		// index 0 to 1.
		titlesTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						titleOfDayPosition++;
						updateScroller();
						textScrolling.setSelected(true);
					}
				});
			}
		}, 1000, 1000 * 10);

		layoutTitles = (LinearLayout) findViewById(R.id.article_detail_titles);
		// Every touch event is consumed. Only a touch that arrives after the feed has loaded and
		// while no ticker request is pending starts a load. For example, a guid of " 1234 extra "
		// is trimmed to "1234 extra" and cut to the id "1234", which is then loaded as an article.
		layoutTitles.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (!launchingIntent && titlesOfDay != null) {
					launchingIntent = true;
					String guid = titlesOfDay.getRssItems().get(titleOfDayPosition).getGuid();
					// the article id is the first word of the guid
					guid = guid.trim();
					int spaceIndex = guid.indexOf(" ");
					if (spaceIndex >= 0) {
						guid = guid.substring(0, spaceIndex);
					}
					articleId = guid;
					isArticle = true;
					progressDialog = ProgressDialog.show(ArticleDetailsActivity.this, "", "Se încarcă articolul...", true);
					spiceManager.execute(new ArticleDetailRequest(articleId), "articleKey", -1L, new ArticleDetailsRequestListener());
				}
				return true;
			}
		});

		// The first load runs only when the extras carried a non-empty id; otherwise the views
		// keep their layout contents until a ticker touch.
		if (!TextUtils.isEmpty(articleId)) {
			progressDialog = ProgressDialog.show(ArticleDetailsActivity.this, "", "Se încarcă articolul...", true);
						spiceManager.execute(new ArticleDetailRequest(articleId), "articleKey", -1L, new ArticleDetailsRequestListener());
		}

		// The headline feed loads whether or not an article id was given.
		new AsyncLoadTitlesOfDay().execute();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
    	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the Facebook callback manager, which the share flow returns
        // through.
        callbackManager.onActivityResult(requestCode, resultCode, data);
			}

	@Override
    	public void onResume() {
        super.onResume();
        // Pairs with pause in onPause, so image loading is held while the screen is not in front.
        imageLoader.resume();

    }
	@Override
    	public void onDestroy() {
        super.onDestroy();
		imageLoader.stop();
		// Stops the ticker. Without this, the timer thread would keep posting updates after the
		// activity is gone.
		titlesTimer.cancel();
	}

	@Override
	public void onPause() {
		super.onPause();
		imageLoader.pause();
	}

	/**
	 * Wraps the position once it runs past the list, for example 5 headlines at position 5 go back
	 * to 0. It then shows that headline's title and its time in 24-hour "HH:mm" format. With no
	 * feed loaded, it does nothing.
	 */
	public void updateScroller() {

		if (titlesOfDay != null) {

			if (titleOfDayPosition >= titlesOfDay.getRssItems().size()) {
				titleOfDayPosition = 0;
			}

			RssItem itm = titlesOfDay.getRssItems().get(titleOfDayPosition);

			SimpleDateFormat sf = new SimpleDateFormat("HH:mm");

			textScrollingDate.setText(sf.format(itm.getPubDate()));
			textScrolling.setText(itm.getTitle());
		}
	}

	/**
	 * Reads the feed off the UI thread. Any failure leaves titlesOfDay null, so the ticker stays
	 * empty. The result is always true, and onPostExecute shows the first headline on the UI
	 * thread.
	 */
	private class AsyncLoadTitlesOfDay extends AsyncTask<Void, Void,
			Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				URL urlTitles = new URL("http://www.newsradio.example/app/rss/4");
				titlesOfDay = RssReader.read(urlTitles);

			}
			catch (Exception e) {

			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			updateScroller();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the activity, and the default handling still runs afterwards.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Besides starting requests, this restores the Facebook button that shareFB disabled, so
		// it is usable again after returning from the share dialog.
		spiceManager.start(this);
		progressBar.setVisibility(View.INVISIBLE);
		fbButton.setEnabled(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		spiceManager.shouldStop();
	}

	/**
	 * Stops and resets the shared player before giving it this article's audio URL, then prepares
	 * it asynchronously so the UI thread is not blocked. Start, status, icon and tracking happen
	 * only in the prepared callback. An IOException from setting the source ends the method
	 * without starting playback.
	 */
	public void play() {

		try {
			StorageManager.getInstance().getMp().stop();
			StorageManager.getInstance().trackStreamStop();
			StorageManager.getInstance().getMp().reset();

			playButton.setBackgroundResource(R.drawable.stop);
			StorageManager.getInstance().getMp().setDataSource(article.getAudio());

			StorageManager.getInstance().getMp().prepareAsync();

			StorageManager.getInstance().getMp().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					mp.start();
					StorageManager.getInstance().setPlayStatus(Constants.PlayStatus.PLAYING_MP3);
					playButton.setImageDrawable(getResources().getDrawable(R.drawable.stop));

					// This must match the text built in the play button handler, or the
					// stop-or-switch check there will never see this article as playing.
					String text = article.getTitle();
					if (!TextUtils.isEmpty(article.getField_emisiune_reference())) {
						text = String.format("%s: %s", article.getField_emisiune_reference(), article.getTitle());
					}

					StorageManager.getInstance().setPlayingArticle(text);

					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

					Date date = new Date();
					// If the post date does not parse, tracking uses the current time.
					try {
						date = df.parse(article.getPost_date());
					}
					catch (ParseException e) {

					}

					StorageManager.getInstance().trackStreamArticle(
							isJournal ? "jurnal rfi" : (isArticle ? article.getCategorie() : article.getField_emisiune_reference()),
							article.getTitle(),
							articleId,
							isArticle ? "pkg" : "od",
							isJournal ? "journaux" : (isArticle ? "article" : "emission"),
							isJournal ? "jurnal_rfi" : (isArticle ? article.getCategorie() : article.getField_emisiune_reference()),
							isJournal ? "journaux" : (isArticle ? article.getCategorie() : "emission"),
							isArticle ? "article" : "edition",
							isJournal ? "journaux" : (isArticle ? "article" : "emission"),
							isJournal ? "jurnal rfi" : (isArticle ? article.getCategorie() : article.getField_emisiune_reference()),
							article.getTitle(),
							DateFormat.format("yyyy-MM-dd", date).toString(),
							DateFormat.format("hh:mm", date).toString(),
							article.getAuthors());

				}
			});

			// When playback ends, the player is released, the StorageManager reference is cleared
			// and the playing article is emptied, so the play button later finds nothing playing.
			StorageManager.getInstance().getMp().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					StorageManager.getInstance().setMp(null);
					StorageManager.getInstance().setPlayingArticle("");
				}
			});

		}
		catch (IOException e) {

		}
	}

	/**
	 * Parses the post date, which also refreshes the date view, falling back to the current time
	 * for tracking. It then sends a plain-text share intent whose subject is the title stripped of
	 * HTML. The text is a fixed prefix, that title, two spaces, the site base and the article's
	 * link path.
	 */
	public void share() {

		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		try {
			date = df.parse(article.getPost_date());
			textDateView.setText(String.format("La data de: %s", DateFormat.format("dd.MM.yyyy hh:mm", date)));
		}
		catch (ParseException e) {

		}

		Tracking.getInstance().trackClick(
				"Share content",
				"partage-contenu",
				"share content button",
				isArticle ? "article" : "emission",
				isArticle ? article.getCategorie() : article.getField_emisiune_reference(),
				"",
				article.getTitle(),
				isArticle ? article.getTitle() : String.format("%s.%s", article.getField_emisiune_reference(), article.getTitle()),
				articleId,
				isArticle ? "article" : "emission",
				isArticle ? article.getCategorie() : article.getField_emisiune_reference(),
				"defaut",
				isArticle ? article.getCategorie() : "emission",
				isArticle ? "article" : "edition",
				article.getContent_type(),
				TextUtils.isEmpty(article.getAudio()) ? "texte" : "texte.audio",
				isArticle ? "" : article.getContent_type(),
				isArticle ? "" : article.getField_emisiune_reference(),
				DateFormat.format("yyyy-MM-dd", date).toString(),
				DateFormat.format("hh:mm", date).toString(),
				article.getAuthors(),
				"partage_tout");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String subject = Html.fromHtml(article.getTitle()).toString();
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		String mobileUrl = String.format("%s%s", "http://www.newsradio.example", article.getLink());
		String content = String.format("News Radio: %s  %s", Html.fromHtml(article.getTitle()).toString(), mobileUrl);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);

		startActivity(shareIntent);

	}

	/**
	 * Shows the spinner and disables the button until onStart runs again. The link is the site
	 * base plus the article's link path. The image URL is the whole image string, not split at
	 * commas as setupArticle does.
	 */
	public void shareFB() {

		progressBar.setVisibility(View.VISIBLE);
		fbButton.setEnabled(false);

		ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(article.getTitle())
				.setContentDescription(article.getShortDesc())
				.setContentUrl(Uri.parse(String.format("%s%s", "http://www.newsradio.example", article.getLink())))
				.setImageUrl(Uri.parse(article.getImage()))
				.build();

		shareDialog.show(linkContent);

	}

	public void setupArticle() {
		// Reset first, so a ticker touch is allowed again even when article is null.
		launchingIntent = false;

		if (article != null) {

			textTitleView.setText(Html.fromHtml(article.getTitle()));

			String images = article.getImage();
			if (images != null) {
				String imageUrl = images;
				// A comma-separated list is cut to its first entry, for example "a.jpg,b.jpg"
				// gives "a.jpg". Failed loads show the no_photo drawable.
				if (images.contains(",")) {
					imageUrl = images.split(",")[0];
				}
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.cacheInMemory(false)
						.showImageOnFail(R.drawable.no_photo)
						.build();

				imageLoader.displayImage(imageUrl, imageView, options);

			}
			else {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.no_photo));
			}

			textAuthorView.setText(String.format("Scris de: %s", TextUtils.isEmpty(article.getAuthors()) ? "" : article.getAuthors()));

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			Date date = new Date();
			try {
				// The date is parsed as "yyyy-MM-dd hh:mm:ss" and shown as "dd.MM.yyyy hh:mm". If
				// parsing fails, the date view is left unchanged and tracking uses the current
				// time.
				date = df.parse(article.getPost_date());
				textDateView.setText(String.format("La data de: %s", DateFormat.format("dd.MM.yyyy hh:mm", date)));
			}
			catch (ParseException e) {

			}

			if (TextUtils.isEmpty(article.getZona())) {
				textCountry.setVisibility(View.GONE);
			}
			else {
				textCountry.setText(article.getZona());
			}
			if (!TextUtils.isEmpty(article.getTeaser())) {
				webViewTeaser.setText(Html.fromHtml(article.getTeaser()));
			}

			if (!TextUtils.isEmpty(article.getDescription())) {
				// The description is HTML and goes to the WebView; the teaser above is rendered
				// into a TextView.
				webView.loadData(article.getDescription(), "text/html; charset=UTF-8", null);
			}

			shareButton.setVisibility(View.VISIBLE);
			fbButton.setVisibility(View.VISIBLE);

			// The play controls appear only when the article has an audio URL.
			if (TextUtils.isEmpty(article.getAudio())) {
				playLayout.setVisibility(View.GONE);
			}
			else {
				playLayout.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(article.getField_emisiune_reference())) {
				titleView.setText(article.getField_emisiune_reference().toUpperCase(Locale.getDefault()));
			}

			Tracking.getInstance().trackView(
					(isArticle ? "Arcticle pages" : "Edition pages"),
					(isJournal ? "journaux" : (isArticle ? "article" : "emission")),
					(isJournal ? "jurnal rfi" : (isArticle ? article.getCategorie() : article.getField_emisiune_reference())),
					"",
					article.getTitle(),
					isJournal ? String.format("%s.%s", "jurnal rfi", article.getTitle()) : (isArticle ? article.getTitle() : String.format("%s.%s", article.getField_emisiune_reference(), article.getTitle())),
					articleId,
					(isJournal ? "journaux" : (isArticle ? "article" : "emission")),
					(isJournal ? "jurnal rfi" : (isArticle ? article.getCategorie() : article.getField_emisiune_reference())),
					"defaut",
					(isJournal ? "journaux" : (isArticle ? article.getCategorie() : "emission")),
					(isArticle ? "article" : "edition"),
					(isJournal ? "journal" : (isArticle ? "article" : "emission")),
					(isJournal ? "audio" : (TextUtils.isEmpty(article.getAudio()) ? "texte" : "texte, audio")),
					(isJournal ? "journal" : (isArticle ? "" : "emission"))
					,
					(isJournal ? "jurnal rfi" : (isArticle ? "" : article.getField_emisiune_reference())),
					DateFormat.format("yyyy-MM-dd", date).toString(),
					DateFormat.format("hh:mm", date).toString(),
					article.getAuthors(),
					isFrench ? "francais" : "roumain");

		}

		// The progress dialog is cancelled 1 s later even when article is null, so the spinner
		// does not stay up.
		Handler hnd = new Handler();
		hnd.postDelayed(new Runnable() {

			@Override
			public void run() {
				progressDialog.cancel();
			}
		}, 1000);

	}

	/**
	 * Handles both the first load and loads started from the ticker. Only the first node of the
	 * response is used.
	 */
	private class ArticleDetailsRequestListener implements RequestListener<ArticleNodes> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			progressDialog.cancel();
			launchingIntent = false;

		}

		@Override
		public void onRequestSuccess(final ArticleNodes anodes) {

			if (anodes != null) {
				// The response has to hold at least one node with a non-null article before that
				// article is shown.
				if (anodes.getNodes() != null && anodes.getNodes().length > 0 && anodes.getNodes()[0].getNode() != null) {
					article = anodes.getNodes()[0].getNode();
					setupArticle();
					return;
				}
			}
			// no article came: the spinner goes and the headlines can be touched again
			progressDialog.cancel();
			launchingIntent = false;
		}
	}

	/**
	 * Returns true when each element of subset is in superset, checking with contains. An empty
	 * subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

}
