/*
 * Builds a home screen with two swipeable pagers of RSS items, a rotating headline ticker, and two
 * buttons that switch the MediaPlayer returned by StorageManager's getMp between two live streams.
 * Feeds arrive through the public update methods. These keep the newest feed in a field and, on
 * the UI thread, attach a fresh pager adapter whose getItem turns each RssItem into an argument
 * Bundle for a page fragment. The headline index advances on a Timer that posts to the UI thread,
 * and a touch on the ticker opens the headline on show. Playback state lives in StorageManager:
 * play sets the source, prepares asynchronously and blocks both buttons through the play-allowed
 * flag until the player is prepared. The Romanian stream URL is fetched on a background thread and
 * comes back through responseHandler.
 */
package com.zalnovo.romania.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalnovo.romania.R;
import com.zalnovo.romania.activities.ArticleDetailsActivity;
import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.models.RssItem;
import com.zalnovo.romania.tasks.StreamURLTask;
import com.zalnovo.romania.utils.Constants;
import com.zalnovo.romania.utils.Constants.PlayStatus;
import com.zalnovo.romania.utils.ImageViewCustom;
import com.zalnovo.romania.utils.ScrollingTextView;
import com.zalnovo.romania.utils.StorageManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Home fragment class
 * 
 * @see Fragment
 * 
 */
public class HomeFragment extends Fragment {

    /**
     * SectionsPagerAdapterFirst - the adapter for the paginator
     */
    SectionsPagerAdapterFirst sectionsPageAdapterFirst;

    /**
     * The first RssFeed object
     */
    RssFeed firstFeed;

    /**
     * ViewPager view
     */
    ViewPager firstViewPager;

    /**
     * ImageLoader object
     */
    ImageLoader imageLoader;

    /**
     * AQuery object
     */
    AQuery aq;

    /**
     * SectionsPagerAdapterSecond - the adapter for the paginator
     */
    SectionsPagerAdapterSecond sectionsPageAdapterSecond;

    /**
     * the second RssFeed object
     */
    RssFeed secondFeed;

    /**
     * ViewPager view
     */
    ViewPager secondViewPager;

    /**
     * ImageButton for pressing the play button
     */
    ImageButton playButton;

    /**
     * The image button for pressing the France button
     */
    ImageButton playButtonFrance;

    /**
     * The text scrolling
     */
    ScrollingTextView textScrolling;

    /**
     * The date textview
     */
    TextView textScrollingDate;

    /**
     * Temporary text
     */
    String oldText;

    /**
     * Page-step buttons for the two pagers. Each pager's page listener hides the left one on its
     * first page and the right one on its last.
     */
    ImageButton arrowLeftFirst;
    ImageButton arrowRightFirst;
    ImageButton arrowLeftSecond;
    ImageButton arrowRightSecond;

    /**
     * Headline list for the ticker and the index of the headline on show. Timer ticks only ever
     * increase the index, and updateScroller resets it to 0 once it reaches the list size.
     */
    RssFeed titlesOfDay;
    int titleOfDayPosition = 0;
    /**
     * Repeating ticker timer. A new one is made in each onCreateView and cancelled in
     * onDestroyView, so it stops ticking once the view it writes to is gone.
     */
    Timer titlesTimer;

    /**
     * Container of the ticker. Touching it opens the article of the headline on show.
     */
    LinearLayout layoutTitles;

    /**
     * Set by the first touch that launches an article and cleared in onCreateView and onStart. The
     * rest of that gesture's events, and any touches until the fragment is started again, launch
     * nothing more.
     */
    boolean launchingIntent;

    /**
     * The handler used to get the streaming url
     */
    Handler responseHandler = new Handler() {
        // Runs on the looper of the thread that built this fragment, because the Handler was made
        // without an explicit looper. The URL thread only passes its result back here, so play and
        // updateContent run on that thread.
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.getData() != null) {
                // StreamURLTask stores the Romanian stream URL under its STREAM_URL key of the
                // message data.
                String urlString = msg.getData().getString(StreamURLTask.STREAM_URL);

                // The RO button shows stop from here on. play stores the status again and blocks
                // both buttons until the player is prepared.
                play(urlString, playButton, PlayStatus.PLAYING_RO);

                // updateContent is called only while attached. After a detach the stream still
                // starts, but the activity is not told.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).updateContent();
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not applied here.
        final View rootView = inflater.inflate(R.layout.home, null);

        if (getActivity() != null) {
            getActivity().setTitle("ACASĂ");
        }

        // A freshly built view must accept a touch on the ticker again.
        launchingIntent = false;

        // The same shared loader is used by the pages. This fragment only pauses, resumes and
        // stops it along with its own lifecycle.
        imageLoader = ImageLoader.getInstance();

        aq = new AQuery(getActivity(), rootView);

        final ActionBar actionBar = getActivity().getActionBar();
        final View customView = inflater.inflate(R.layout.actionbar_custom_image, null);
        actionBar.setCustomView(customView);

        // The title is shown through the custom action bar view, so the default title is hidden
        // and the text is set on the custom TextView instead.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView textViewTitle = (TextView) customView.findViewById(R.id.actionBarTitle);
        textViewTitle.setText("ACASĂ");

        // Each arrow moves its pager by one page. ViewPager clamps the target to 0..count-1, so a
        // press at either end leaves the page where it is.
        arrowLeftFirst = (ImageButton) rootView.findViewById(R.id.home_image_first_left);
        arrowLeftFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                firstViewPager.setCurrentItem(firstViewPager.getCurrentItem() - 1);
            }
        });

        arrowLeftSecond = (ImageButton) rootView.findViewById(R.id.home_image_second_left);
        arrowLeftSecond.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                secondViewPager.setCurrentItem(secondViewPager.getCurrentItem() - 1);
            }
        });

        arrowRightFirst = (ImageButton) rootView.findViewById(R.id.home_image_first_right);
        arrowRightFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                firstViewPager.setCurrentItem(firstViewPager.getCurrentItem() + 1);
            }
        });

        arrowRightSecond = (ImageButton) rootView.findViewById(R.id.home_image_second_right);
        arrowRightSecond.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                secondViewPager.setCurrentItem(secondViewPager.getCurrentItem() + 1);
            }
        });

        firstViewPager = (ViewPager) rootView.findViewById(R.id.home_first_pager);
        // Keeps up to five pages on each side of the current one alive. Up to eleven item
        // fragments, with their images, can exist at once instead of the default three.
        firstViewPager.setOffscreenPageLimit(5);
        firstViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                // Example with four items: page 0 hides the left arrow, pages 1 and 2 show both
                // arrows, and page 3 hides the right one.
                arrowLeftFirst.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                arrowRightFirst.setVisibility(position < firstFeed.getRssItems().size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        secondViewPager = (ViewPager) rootView.findViewById(R.id.home_second_pager);
        secondViewPager.setOffscreenPageLimit(5);
        secondViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                // Same rule as the first pager, measured against the second feed's size.
                arrowLeftSecond.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                arrowRightSecond.setVisibility(position < secondFeed.getRssItems().size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A feed that arrived before this view existed is shown now.
        updateFirstFeed(firstFeed);
        updateSecondFeed(secondFeed);

        playButton = (ImageButton) rootView.findViewById(R.id.home_button_play);
        // A press is ignored while play has the buttons blocked, that is, between setting a source
        // and the player being prepared.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // if play is not allowed, it means the button hasn`t been reseted, so the button has been clicked twice
                if (StorageManager.getInstance().isPlayAllowed()) {
                    StorageManager.getInstance().setPlayingArticle("");

                    // The other stream's button goes back to play whatever happens next, since at
                    // most one stream is meant to sound.
                    playButtonFrance.setBackgroundResource(R.drawable.play);

                    // A sounding player is first stopped and reset to idle, which setDataSource
                    // needs. If the other stream was playing, the press switches to RO: the status
                    // becomes PLAYING_RO and a new StreamURLTask fetches the URL. Otherwise the
                    // press just stops RO and the status becomes PLAYING_NONE.
                    if (StorageManager.getInstance().getMp().isPlaying()) {
                        StorageManager.getInstance().trackStreamStop();
                        
                        StorageManager.getInstance().getMp().stop();
                        StorageManager.getInstance().getMp().reset();

                        playButton.setBackgroundResource(R.drawable.play);

                        if (StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_FR) {
                            StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_RO);
                            // The URL lookup runs on its own thread. responseHandler receives the
                            // result and calls play on the handler's thread.
                            new Thread(new StreamURLTask(responseHandler)).start();
                        } else {
                            StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_NONE);
                        }

                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).updateContent();
                        }
                    } else {
                        // Nothing is sounding, so the status is marked RO at once and its URL
                        // fetched. The button turns to stop only when play runs.
                        StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_RO);
                        new Thread(new StreamURLTask(responseHandler)).start();
                    }
                }
            }
        });

        // A view rebuilt while the RO stream plays shows the matching stop icon.
        if (StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_RO) {
            playButton.setBackgroundResource(R.drawable.stop);
        }

        playButtonFrance = (ImageButton) rootView.findViewById(R.id.home_button_play_france);
        // Mirrors the RO button, but the stream URL is the constant RFI_FRANCE. play is therefore
        // called directly, without a lookup thread, and updateContent is told right away.
        playButtonFrance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // if play is not allowed, it means the button hasn`t been reseted, so the button has been clicked twice
                if (StorageManager.getInstance().isPlayAllowed()) {
                    StorageManager.getInstance().setPlayingArticle("");

                    playButton.setBackgroundResource(R.drawable.play);

                    if (StorageManager.getInstance().getMp().isPlaying()) {
                        StorageManager.getInstance().trackStreamStop();
                        
                        StorageManager.getInstance().getMp().stop();
                        StorageManager.getInstance().getMp().reset();

                        playButtonFrance.setBackgroundResource(R.drawable.play);
                        // Switches from RO to this stream. The status set here is stored again
                        // inside play.
                        if (StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_RO) {
                            StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_FR);
                            play(Constants.RFI_FRANCE, playButtonFrance, PlayStatus.PLAYING_FR);
                        } else {
                            StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_NONE);
                        }

                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).updateContent();
                        }

                    } else {
                        StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_FR);
                        play(Constants.RFI_FRANCE, playButtonFrance, PlayStatus.PLAYING_FR);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).updateContent();
                        }
                    }
                }
            }
        });

        // A view rebuilt while this stream plays shows the matching stop icon.
        if (StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_FR) {
            playButtonFrance.setBackgroundResource(R.drawable.stop);
        }
        
        textScrolling = (ScrollingTextView) rootView.findViewById(R.id.home_text_scrolling);
        textScrollingDate = (TextView) rootView.findViewById(R.id.home_text_date);
        // Shows the current headline now if a list arrived before this view existed.
        updateScroller();

        // First tick after 1 s, then every 10 s, until the view is destroyed. The position
        // advances on the UI thread, where a touch reads it, and updateScroller wraps it back to 0
        // after the last title.
        titlesTimer = new Timer();
        titlesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. Views are therefore only touched
                // inside runOnUiThread, and a tick while detached does nothing.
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
        
        layoutTitles = (LinearLayout) rootView.findViewById(R.id.home_layout_titles);
        layoutTitles.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // onTouch fires for every event of a gesture: down, moves and up. launchingIntent
                // lets only the first one start the activity, and returning true consumes them
                // all.
                if (!launchingIntent && titlesOfDay != null) {
                    launchingIntent = true;

                    if (getActivity() != null) {

                        final Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                        String articleId = titlesOfDay.getRssItems().get(titleOfDayPosition).getGuid();
                        // The id is the guid's text before its first space; for example, "123 x"
                        // gives "123".
                        articleId = articleId.trim().substring(0, articleId.indexOf(" "));
                        intent.putExtra("articleId", articleId);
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
        // Each start re-arms the ticker touch, for example after coming back from the opened
        // article.
        launchingIntent = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticker together with the view, since its ticks write to textScrolling.
        titlesTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loader's pending display tasks.
        imageLoader.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Holds back image loading while the fragment is paused. onResume lets it continue.
        imageLoader.pause();

    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.resume();
    }

    /**
     * Plays the given stream
     *
     * @param url
     *            the url to stream
     */
    public void play(final String url, final ImageButton button, final PlayStatus status) {
        try {
            // play is not allowed right now
            StorageManager.getInstance().setPlayAllowed(false);

            // The button shows stop before preparing ends, so it reads as busy while the stream
            // buffers.
            button.setBackgroundResource(R.drawable.stop);

            // setDataSource needs an idle player. Callers reset a sounding one first, and
            // onCompletion resets it too. In any other state it throws IllegalStateException,
            // which the catch below handles.
            StorageManager.getInstance().getMp().setDataSource(url);
            // prepareAsync returns at once; playback starts in the prepared listener.
            StorageManager.getInstance().getMp().prepareAsync();
            StorageManager.getInstance().setPlayStatus(status);

            // Receives true for the RO stream and false for the other one, with the screen label
            // "homepage".
            StorageManager.getInstance().trackStream(status == PlayStatus.PLAYING_RO, "homepage");
            
            // The listeners are set again on every play and replace any earlier ones. onPrepared
            // starts playback and lifts the block set above.
            StorageManager.getInstance().getMp().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();

                    // can play now
                    StorageManager.getInstance().setPlayAllowed(true);
                }
            });

            StorageManager.getInstance().getMp().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // back to idle, where the next play may set a source
                    mp.reset();
                    // Unblocks the buttons and clears the status, so either button starts a fresh
                    // stream next.
                    StorageManager.getInstance().setPlayAllowed(true);
                    StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_NONE);

                    playButton.setBackgroundResource(R.drawable.play);
                    playButtonFrance.setBackgroundResource(R.drawable.play);

                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).updateContent();
                    }

                }
            });

        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException exception) {
            // nothing plays, e.g. over a clip that still buffers: the buttons work again
            StorageManager.getInstance().setPlayAllowed(true);
            StorageManager.getInstance().setPlayStatus(PlayStatus.PLAYING_NONE);
            button.setBackgroundResource(R.drawable.play);
        }
    }

    /**
     * Updates the content of the buttons
     */
    public void updatePlayButtons() {
        // The buttons are null before onCreateView, and then nothing is drawn. Exactly one button
        // shows stop for a RO or FR status, and neither does otherwise.
        if (playButton != null && playButtonFrance != null) {
            if (StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_RO) {
                playButton.setBackgroundResource(R.drawable.stop);
                playButtonFrance.setBackgroundResource(R.drawable.play);
            } else if (StorageManager.getInstance().getPlayStatus() == PlayStatus.PLAYING_FR) {
                playButton.setBackgroundResource(R.drawable.play);
                playButtonFrance.setBackgroundResource(R.drawable.stop);
            } else {
                playButton.setBackgroundResource(R.drawable.play);
                playButtonFrance.setBackgroundResource(R.drawable.play);
            }
        }
    }

    /**
     * Wraps the index: with three headlines, a tick that makes it 3 resets it to 0. The views are
     * rewritten only when the title differs, ignoring case, from oldText, so equal titles (for
     * example a list of one) leave them untouched. The date shows the item's publication time as
     * hours and minutes.
     */
    private void updateScroller() {
        if (titlesOfDay != null) {
            if (titleOfDayPosition >= titlesOfDay.getRssItems().size()) {
                titleOfDayPosition = 0;
            }
            final RssItem itm = titlesOfDay.getRssItems().get(titleOfDayPosition);
            if (oldText == null || !oldText.equalsIgnoreCase(itm.getTitle())) {
                SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
                textScrollingDate.setText(sf.format(itm.getPubDate()));
                textScrolling.setText(itm.getTitle());
                oldText = itm.getTitle();
            }
        }
    }
    
    /**
     * Stores the list on the calling thread, then shows it on the UI thread. A one-shot Timer
     * selects the scroller one second later, again through runOnUiThread because timer tasks run
     * off the UI thread. Without an activity, the list is kept and shown by the next onCreateView.
     */
    public void updateTitlesOfDay(RssFeed rssFeed) {
        this.titlesOfDay = rssFeed;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateScroller();
                    
                    new Timer().schedule(new TimerTask() {          
                        @Override
                        public void run() {
                            final FragmentActivity act = getActivity();
                            if (act != null) {
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textScrolling.setSelected(true);
                                    }
                                });
                            }
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Updates the first feed on the UI thread if its titles changed
     *
     * @param newFeed
     *            the new first feed
     */
    public void updateFirstFeedUIThread(final RssFeed newFeed) {
        // Decides on the calling thread whether the pager needs rebuilding. A first feed, or a
        // change in item count, is taken as is; for equal sizes, the titles are compared in order.
        // Example: old titles A,B against new A,C differ at index 1, so the new feed replaces the
        // old one and the pager is rebuilt. A,B against A,B returns early and keeps the old feed
        // and pages.
        if (firstFeed == null) {
            this.firstFeed = newFeed;
        } else if (firstFeed.getRssItems().size() == newFeed.getRssItems().size()) {
            int size = firstFeed.getRssItems().size();
            boolean different = false;
            ArrayList<RssItem> itemsFeed = firstFeed.getRssItems();
            ArrayList<RssItem> newItems = newFeed.getRssItems();
            for (int i = 0; i < size; i++) {
                if (!itemsFeed.get(i).getTitle().equals(newItems.get(i).getTitle())) {
                    different = true;
                    break;
                }
            }

            if (different) {
                this.firstFeed = newFeed;
            } else {
                return;
            }
        } else {
            this.firstFeed = newFeed;
        }

        // The adapter is swapped on the UI thread, because views may only be touched there.
        // updateFirstFeed reads the field again when it runs.
        if (getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateFirstFeed(firstFeed);
                }
            });
        }
    }

    /**
     * Updates the first feed
     *
     * @param newFeed
     *            the first feed
     */
    public void updateFirstFeed(final RssFeed newFeed) {
        // Also called from onCreateView. The field is set even without an activity, so a feed
        // stored early is shown once the view exists.
        this.firstFeed = newFeed;
        if (firstFeed != null && firstFeed.getRssItems() != null) {

            final FragmentActivity act = getActivity();
            if (act != null) {
                // A new adapter replaces every page of the pager instead of updating the
                // existing ones. The pages are this fragment's own, saved and made again with it.
                this.sectionsPageAdapterFirst = new SectionsPagerAdapterFirst(getChildFragmentManager());
                this.firstViewPager.setAdapter(sectionsPageAdapterFirst);
            }
        }
    }

    /**
     * Updates the second feed on the UI thread if its titles changed
     *
     * @param newFeed
     *            the new second feed
     */
    public void updateSecondFeedUIThread(final RssFeed newFeed) {
        // Same change test as updateFirstFeedUIThread, applied to the second pager.
        if (secondFeed == null) {
            this.secondFeed = newFeed;
        } else if (secondFeed.getRssItems().size() == newFeed.getRssItems().size()) {
            int size = secondFeed.getRssItems().size();
            boolean different = false;
            ArrayList<RssItem> itemsFeed = secondFeed.getRssItems();
            ArrayList<RssItem> newItems = newFeed.getRssItems();
            for (int i = 0; i < size; i++) {
                if (!itemsFeed.get(i).getTitle().equals(newItems.get(i).getTitle())) {
                    different = true;
                    break;
                }
            }

            if (different) {
                this.secondFeed = newFeed;
            } else {
                return;
            }
            
        } else {
            this.secondFeed = newFeed;
        }

        if (getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateSecondFeed(secondFeed);
                }
            });
        }

    }

    /**
     * Updates the second feed
     *
     * @param newFeed
     *            the second feed
     */
    public void updateSecondFeed(final RssFeed newFeed) {
        this.secondFeed = newFeed;
        // Unlike updateFirstFeed, the activity check sits in the same condition; the outcome is
        // the same.
        if ((secondFeed != null && secondFeed.getRssItems() != null) && getActivity() != null) {
            this.sectionsPageAdapterSecond = new SectionsPagerAdapterSecond(getChildFragmentManager());
            this.secondViewPager.setAdapter(sectionsPageAdapterSecond);
        }
    }

    /**
     * Finds the image url and returns it
     *
     * @param item
     *            the item
     * @return the url of the image
     */
    public String getImageURL(final RssItem item) {
        // Cuts the first http URL that follows an "img src" marker out of the description; the
        // marker must be found after position 0. The URL ends at the nearer of an escaped &quot;
        // or a plain double quote. Example: "http" at 20, "&quot;" at 45 and a quote at 38 give
        // characters 20 to 37. Every "https" in the result becomes "http". The result is an empty
        // string when no marker, start or end is found.
        String desc = item.getDescription();

        String url = "";

        int startImage = desc.indexOf("img src");

        if (startImage > 0) {
            int startIndex = desc.indexOf("http", startImage);
            int endIndex1 = desc.indexOf("&quot;", startIndex);
            int endIndex2 = desc.indexOf("\"", startIndex);

            if(startIndex!=-1 && (endIndex1!=-1 || endIndex2!=-1)) {
            
                if (endIndex1 == -1) {
                    endIndex1 = endIndex2;
                }
    
                // use the nearer of the two end markers that was found
                if (endIndex2 != -1 && endIndex1 >= endIndex2) {
                    endIndex1 = endIndex2;
                }
    
                url = desc.substring(startIndex, endIndex1);
                url = url.replace("https", "http");
            }

        }

        return url;
    }

    /**
     * The fragment used on the second pager
     * 
     * @see Fragment
     * 
     */
    public static class ItemFragmentSecond extends Fragment {

        /**
         * The argument for the image url
         */
        public static final String ARG_IMAGE_URL = "imageUrl";

        /**
         * The argument for the title
         */
        public static final String ARG_TITLE = "title";

        /**
         * The argument for article id
         */
        public static final String ARG_ARTICLE_ID = "articleId";

        /**
         * The argument for sliding text
         */
        public static final String ARG_SLIDING_TEXT = "slidingText";

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Builds the page from its argument Bundle alone, as filled by the adapter. The
            // framework keeps those arguments when it saves and rebuilds the page.
            View rootView = inflater.inflate(R.layout.home_fragment_item_second, container, false);

            final ImageViewCustom imageView = (ImageViewCustom) rootView.findViewById(R.id.cell_home_image);
            String imageURL = getArguments().getString(ARG_IMAGE_URL);
            // Static, so that the framework can make it again, it builds its own options: RGB_565
            // uses 2 bytes per pixel instead of 4, IN_SAMPLE_INT downsamples by a whole-number
            // factor, images are not cached in memory, and failed loads show no_photo.
            DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(false).showImageOnFail(R.drawable.no_photo)
                .build();
            ImageLoader.getInstance().displayImage(imageURL, imageView, options);

            final TextView textView = (TextView) rootView.findViewById(R.id.cell_home_title);
            textView.setText(getArguments().getString(ARG_TITLE));

            final Button btn = (Button) rootView.findViewById(R.id.cell_home_button_second);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (getActivity() != null) {
                        // Opens the article screen with this page's id, the title "EMISIUNE" and
                        // is_article false. The first pager's pages pass "ACTUALITATE" and true
                        // instead.
                        Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                        intent.putExtra("articleId", getArguments().getString(ARG_ARTICLE_ID));
                        intent.putExtra("title", "EMISIUNE");
                        intent.putExtra("is_article", false);
                        startActivity(intent);
                    }
                }
            });

            return rootView;
        }
    }

    /**
     * The fragment used on the first pager
     * 
     * @see Fragment
     * 
     */
    public static class ItemFragmentFirst extends Fragment {

        /**
         * The argument for the image url
         */
        public static final String ARG_IMAGE_URL = "imageUrl";

        /**
         * The argument for the title
         */
        public static final String ARG_TITLE = "title";

        /**
         * The argument for article id
         */
        public static final String ARG_ARTICLE_ID = "articleId";

        /**
         * The argument for sliding text
         */
        public static final String ARG_SLIDING_TEXT = "slidingText";

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Same as the second pager's page, except that EXACTLY_STRETCHED scales the image to
            // the view's exact size, enlarging it if needed, and the button's extras mark an
            // article.
            View rootView = inflater.inflate(R.layout.home_fragment_item_first, container, false);

            final ImageViewCustom imageView = (ImageViewCustom) rootView.findViewById(R.id.cell_home_image);
            String imageURL = getArguments().getString(ARG_IMAGE_URL);

            DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(false).showImageOnFail(R.drawable.no_photo)
                .build();

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imageURL, imageView, options);

            final TextView textView = (TextView) rootView.findViewById(R.id.cell_home_title);
            textView.setText(getArguments().getString(ARG_TITLE));

            // the button
            final Button btn = (Button) rootView.findViewById(R.id.cell_home_button_first);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                        intent.putExtra("articleId", getArguments().getString(ARG_ARTICLE_ID));
                        intent.putExtra("title", "ACTUALITATE");
                        intent.putExtra("is_article", true);
                        startActivity(intent);
                    }
                }
            });

            return rootView;
        }
    }

    /**
     * The SectionsPagerAdapter class used for the second pager
     * 
     * 
     */
    public class SectionsPagerAdapterSecond extends FragmentStatePagerAdapter {

        public SectionsPagerAdapterSecond(final FragmentManager fm) {
            // Uses the child fragment manager passed in, so the pages belong to this fragment.
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Called when the pager needs a page that does not exist yet. It reads secondFeed at
            // that moment, so a page built later reflects the feed current then.
            Fragment fragment = new ItemFragmentSecond();

            Bundle args = new Bundle();
            final RssItem item = secondFeed.getRssItems().get(position);

            args.putString(ItemFragmentSecond.ARG_IMAGE_URL, getImageURL(item));

            String title = item.getTitle();
            if (!TextUtils.isEmpty(item.getEmisiune())) {
                // Example: show "A" with title "B" gives "A: B". An empty or null show name leaves
                // the title as it is.
                title = String.format("%s: %s", item.getEmisiune(), title);
            }
            args.putString(ItemFragmentSecond.ARG_TITLE, title);

            String articleId = item.getGuid();
            // Same id rule as the ticker touch: the text before the guid's first space.
            articleId = articleId.trim().substring(0, articleId.indexOf(" "));
            args.putString(ItemFragmentSecond.ARG_ARTICLE_ID, articleId);

            // Passes the ticker text as it stands when this page is built.
            args.putString(ItemFragmentSecond.ARG_SLIDING_TEXT, oldText);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero pages while the feed or its item list is missing, so an adapter set before a
            // feed arrives shows nothing.
            return secondFeed != null && secondFeed.getRssItems() != null ? secondFeed.getRssItems().size() : 0;
        }
    }

    /**
     * The SectionsPagerAdapter class used for the first pager
     * 
     * 
     */
    public class SectionsPagerAdapterFirst extends FragmentStatePagerAdapter {

        public SectionsPagerAdapterFirst(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Same as the second pager's getItem, without the show prefix on the title.
            Fragment fragment = new ItemFragmentFirst();

            Bundle args = new Bundle();
            final RssItem item = firstFeed.getRssItems().get(position);

            args.putString(ItemFragmentFirst.ARG_IMAGE_URL, getImageURL(item));
            args.putString(ItemFragmentFirst.ARG_TITLE, item.getTitle());

            String articleId = item.getGuid();
            articleId = articleId.trim().substring(0, articleId.indexOf(" "));
            args.putString(ItemFragmentFirst.ARG_ARTICLE_ID, articleId);

            args.putString(ItemFragmentFirst.ARG_SLIDING_TEXT, oldText);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero pages while the first feed or its item list is missing.
            return firstFeed != null && firstFeed.getRssItems() != null ? firstFeed.getRssItems().size() : 0;
        }
    }

}
