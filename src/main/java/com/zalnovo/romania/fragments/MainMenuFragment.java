/*
 * Builds the side menu screen: a logo that returns home, a list of menu rows that switch the
 * activity's content, two live-stream buttons and a strip for the article that is playing. All
 * playback goes through the one MediaPlayer and the status kept in StorageManager, so the fragment
 * owns no player state. It reads PlayStatus to draw the buttons and writes it whenever it starts
 * or stops a stream. The PLAYING_RO stream first fetches its URL on a worker thread with
 * StreamURLTask, whose reply reaches responseHandler and then play(), while the PLAYING_FR stream
 * calls play() directly with a fixed URL. After each change it calls MainActivity.updateHome, and
 * the activity can push state back through updatePlayButtons, updatePlayingArticle and
 * updateNowPlaying.
 */
package com.zalnovo.romania.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovo.romania.R;
import com.zalnovo.romania.activities.MainActivity;
import com.zalnovo.romania.models.Article;
import com.zalnovo.romania.tasks.StreamURLTask;
import com.zalnovo.romania.utils.Constants;
import com.zalnovo.romania.utils.StorageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends Fragment
{
    ListView listView;

    /**
     * Menu titles from the resource array, kept whole; the list shows all of them except the last.
     */
    String[] menus;
    ImageView logoView;

    /**
     * Strip shown while StorageManager holds a non-empty playing article; it holds the title and a
     * stop button.
     */
    LinearLayout playingArticle;
    TextView textPlayingArticle;
    ImageButton buttonPlayingArticle;

    /**
     * playButton drives the PLAYING_RO stream and playButtonFrance the PLAYING_FR stream; each
     * shows the stop drawable while its stream is the current status.
     */
    ImageButton playButton;
    ImageButton playButtonFrance;

    TextView nowPlaying;

    boolean playing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.main_menu, null);

        this.playingArticle = (LinearLayout) rootView.findViewById(R.id.main_menu_playing_article);
        this.textPlayingArticle = (TextView) rootView.findViewById(R.id.main_menu_text_play_article);
        this.buttonPlayingArticle = (ImageButton) rootView.findViewById(R.id.main_menu_button_play_article);
        // Acts only while the player is playing: it stops the player and resets it to idle so that
        // a later setDataSource is accepted, clears the status and the article, and hides the
        // strip.
        this.buttonPlayingArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (StorageManager.getInstance().getMp().isPlaying())
                {
                    StorageManager.getInstance().trackStreamStop();
                    StorageManager.getInstance().getMp().stop();
                    StorageManager.getInstance().getMp().reset();


                    StorageManager.getInstance().setPlayStatus(Constants.PlayStatus.PLAYING_NONE);
                    StorageManager.getInstance().setPlayingArticle("");

                    playingArticle.setVisibility(View.GONE);
                }
            }
        });

        this.logoView = (ImageView) rootView.findViewById(R.id.main_menu_image_logo);
        this.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getActivity()).loadHome(null);
            }
        });

        this.playButton = (ImageButton) rootView.findViewById(R.id.main_menu_button_play);
        // playButtonFrance is assigned further down; this listener reads it only at click time,
        // after onCreateView has set it.
        this.playButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v)
            {
                // isPlayAllowed is false from play() until the stream is prepared or fails, so
                // presses during buffering are dropped.
                if (StorageManager.getInstance().isPlayAllowed())
                {
                    playingArticle.setVisibility(View.GONE);
                    StorageManager.getInstance().setPlayingArticle("");
                    playButtonFrance.setBackgroundResource(R.drawable.play);
                    // Toggle rule: a playing stream is stopped first, then PLAYING_FR switches to
                    // PLAYING_RO and PLAYING_RO just stops. Example: status PLAYING_RO, press,
                    // then stop and reset, status PLAYING_NONE, both icons show play.
                    if (StorageManager.getInstance().getMp().isPlaying())
                    {
                        StorageManager.getInstance().trackStreamStop();
                        StorageManager.getInstance().getMp().stop();
                        StorageManager.getInstance().getMp().reset();
                        playButton.setBackgroundResource(R.drawable.play);

                        if (StorageManager.getInstance().getPlayStatus() == Constants.PlayStatus.PLAYING_FR)
                        {
                            // fetch the stream URL, playback starts in responseHandler
                            new Thread(new StreamURLTask(responseHandler)).start();
                        }
                        else
                        {
                            StorageManager.getInstance().setPlayStatus(Constants.PlayStatus.PLAYING_NONE);
                        }
                        ((MainActivity) getActivity()).updateHome();
                    }
                    else
                    {
                        // fetch the stream URL, playback starts in responseHandler
                        new Thread(new StreamURLTask(responseHandler)).start();
                    }
                }
            }
        });

        // Restores the stop icon when the view is rebuilt while PLAYING_RO is still running in the
        // shared player.
        if (StorageManager.getInstance().getPlayStatus() == Constants.PlayStatus.PLAYING_RO)
        {
            playButton.setBackgroundResource(R.drawable.stop);
        }

        this.playButtonFrance = (ImageButton) rootView.findViewById(R.id.main_menu_button_play_france);
        this.playButtonFrance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if (StorageManager.getInstance().isPlayAllowed())
                {
                    playingArticle.setVisibility(View.GONE);
                    StorageManager.getInstance().setPlayingArticle("");
                    playButton.setBackgroundResource(R.drawable.play);

                    // Same toggle as playButton, except the URL here is fixed, so play() is called
                    // directly instead of going through StreamURLTask.
                    if (StorageManager.getInstance().getMp().isPlaying())
                    {
                        StorageManager.getInstance().trackStreamStop();
                        StorageManager.getInstance().getMp().stop();
                        StorageManager.getInstance().getMp().reset();
                        playButtonFrance.setBackgroundResource(R.drawable.play);

                        if (StorageManager.getInstance().getPlayStatus() == Constants.PlayStatus.PLAYING_RO)
                        {
                            play("http://live.broadcaster.example/world-64.mp3", playButtonFrance, Constants.PlayStatus.PLAYING_FR);
                        }
                        else
                        {
                            StorageManager.getInstance().setPlayStatus(Constants.PlayStatus.PLAYING_NONE);
                        }
                        ((MainActivity) getActivity()).updateHome();
                    }
                    else
                    {
                        play("http://live.broadcaster.example/world-64.mp3", playButtonFrance, Constants.PlayStatus.PLAYING_FR);
                        ((MainActivity) getActivity()).updateHome();
                    }
                }
            }
        });

        // Same restore step for the PLAYING_FR stream.
        if (StorageManager.getInstance().getPlayStatus() == Constants.PlayStatus.PLAYING_FR)
        {
            playButtonFrance.setBackgroundResource(R.drawable.stop);
        }

        this.listView = (ListView) rootView.findViewById(R.id.main_menu_list);
        this.listView.setItemsCanFocus(true);
        // The clicked position goes straight to switchContent; because only the last array entry
        // is dropped, row n is menus[n].
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                MainActivity ma = (MainActivity) getActivity();
                ma.switchContent(position);
            }
        });

        this.menus = getResources().getStringArray(R.array.menus);
        List<String> menusList = new ArrayList<String>();
        for (String menu : menus)
        {
            menusList.add(menu);
        }
        // Drops the last title so it is never shown; for example, 20 titles give 19 rows at
        // positions 0 to 18. An empty array would make remove(-1) throw, so the resource must hold
        // at least one entry.
        menusList.remove(menusList.size() - 1);
        MenuAdapter menuAdapter = new MenuAdapter(getActivity(), R.layout.cell_menu, menusList);
        this.listView.setAdapter(menuAdapter);

        this.nowPlaying = (TextView) rootView.findViewById(R.id.main_menu_now_playing);

        return rootView;
    }

    /**
     * Null or empty text hides the strip. Otherwise the HTML is turned into plain text, so
     * "<b>News</b>" shows as "News".
     */
    public void updatePlayingArticle(String playingArticle)
    {
        if (TextUtils.isEmpty(playingArticle))
        {
            this.playingArticle.setVisibility(View.GONE);
            this.textPlayingArticle.setText("");
        }
        else
        {
            this.playingArticle.setVisibility(View.VISIBLE);
            this.textPlayingArticle.setText(Html.fromHtml(playingArticle).toString());
        }
    }

    /**
     * Redraws both buttons from the shared status so that at most one shows stop: PLAYING_RO marks
     * playButton, PLAYING_FR marks playButtonFrance, and anything else marks neither.
     */
    public void updatePlayButtons()
    {
        updatePlayingArticle(StorageManager.getInstance().getPlayingArticle());
        if (StorageManager.getInstance().getPlayStatus() == Constants.PlayStatus.PLAYING_RO)
        {
            playButton.setBackgroundResource(R.drawable.stop);
            playButtonFrance.setBackgroundResource(R.drawable.play);
        }
        else if (StorageManager.getInstance().getPlayStatus() == Constants.PlayStatus.PLAYING_FR)
        {
            playButtonFrance.setBackgroundResource(R.drawable.stop);
            playButton.setBackgroundResource(R.drawable.play);
        }
        else
        {
            playButton.setBackgroundResource(R.drawable.play);
            playButtonFrance.setBackgroundResource(R.drawable.play);
        }
    }

    /**
     * Unlike updatePlayingArticle, this keeps the Spanned from Html.fromHtml, so bold or italic
     * markup still renders.
     */
    public void updateNowPlaying(String title)
    {
        this.nowPlaying.setText(Html.fromHtml(title));
    }

    /**
     * Starts asynchronous playback of url and marks type as the current status. The player must be
     * in its idle state. Play stays locked until the stream is prepared, or until setting it fails.
     */
    public void play(String url, final ImageButton playerButton, final Constants.PlayStatus type)
    {
        try
        {
            // Locked first, so both play buttons ignore presses until preparing ends.
            StorageManager.getInstance().setPlayAllowed(false);
            // The icon turns to stop before preparing, which gives feedback during buffering; the
            // catch turns it back.
            playerButton.setBackgroundResource(R.drawable.stop);
            StorageManager.getInstance().getMp().setDataSource(url);
            // prepareAsync returns at once; playback begins in the prepared listener below, which
            // also unlocks the buttons.
            StorageManager.getInstance().getMp().prepareAsync();
            // Status and tracking are set only once setDataSource and prepareAsync have returned;
            // if either throws, the catch sets PLAYING_NONE instead.
            StorageManager.getInstance().setPlayStatus(type);
            // The first argument is true only for PLAYING_RO; the label names this screen as the
            // source.
            StorageManager.getInstance().trackStream(type == Constants.PlayStatus.PLAYING_RO, "mainmenu");
            StorageManager.getInstance().getMp().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    mp.start();
                    StorageManager.getInstance().setPlayAllowed(true);

                }
            });
            // When the stream ends, both buttons go back to play whichever stream it was, and the
            // status becomes PLAYING_NONE.
            StorageManager.getInstance().getMp().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // back to idle, where the next play may set a source
                    mp.reset();
                    StorageManager.getInstance().setPlayAllowed(true);
                    StorageManager.getInstance().setPlayStatus(Constants.PlayStatus.PLAYING_NONE);
                    playButton.setBackgroundResource(R.drawable.play);
                    playButtonFrance.setBackgroundResource(R.drawable.play);
                    ((MainActivity) getActivity()).updateHome();
                }
            });
        }
        catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e)
        {
            // nothing plays: the buttons work again
            StorageManager.getInstance().setPlayAllowed(true);
            StorageManager.getInstance().setPlayStatus(Constants.PlayStatus.PLAYING_NONE);
            playerButton.setBackgroundResource(R.drawable.play);
        }
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the fragment, so when that is
     * the main thread, handleMessage runs there and may update views while StreamURLTask works on
     * its own thread.
     */
    Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // A message without data is ignored, and the buttons stay as they are.
            if (msg != null && msg.getData() != null)
            {
                // The URL is read under the task's STREAM_URL key, where the task stores it.
                String url = msg.getData().getString(StreamURLTask.STREAM_URL);
                play(url, playButton, Constants.PlayStatus.PLAYING_RO);
                ((MainActivity) getActivity()).updateHome();
            }
        }
    };

    Article article;

    /**
     * Row adapter for the menu list; it keeps its own reference to the list it was given, and
     * getView reads titles from it.
     */
    class MenuAdapter extends ArrayAdapter<String>
    {

        List<String> items;
        int layoutResourceId;
        LayoutInflater inflater;

        public MenuAdapter(Context context, int layoutResourceId, List<String> items)
        {

            super(context, layoutResourceId, items);

            this.items = items;
            this.layoutResourceId = layoutResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent)
        {
            View view = v;
            ViewHolder viewHolder;
            // View-holder recycling: a fresh row is inflated, its child views are looked up once
            // and stored in the tag, and a recycled row reuses the stored holder.
            if (view == null)
            {
                view = inflater.inflate(this.layoutResourceId, null);
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.cell_menu_text_title);
                viewHolder.redLineView = view.findViewById(R.id.cell_menu_red_line);
                viewHolder.linearLayout = (LinearLayout) view.findViewById(R.id.cell_menu_linear_layout);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            String item = items.get(position);

            viewHolder.titleText.setText(item);

            // Rows at positions 9 and 18 show the red line. The else branch is needed because a
            // recycled row that had the line would keep it, and INVISIBLE rather than GONE keeps
            // every row the same height.
            if (position == 9 || position == 18)
            {
                viewHolder.redLineView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.redLineView.setVisibility(View.INVISIBLE);
            }

            return view;
        }

    }

    /**
     * Static, so holders carry no reference to the fragment; there is one per inflated row, kept
     * in its tag.
     */
    static class ViewHolder
    {
        TextView titleText;
        View redLineView;
        LinearLayout linearLayout;
    }

}
