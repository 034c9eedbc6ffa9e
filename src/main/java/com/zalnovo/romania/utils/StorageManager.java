/*
 * Keeps app-wide in-memory state behind a lazily created singleton: a fixed array of feed slots, a
 * separate single feed, a titles-of-day feed, the shared media player, a play status, a
 * play-permission flag and the guid of the playing article. Callers reach all of it through
 * getInstance, so every screen reads and writes the same objects for as long as the static
 * instance lives. The two tracking methods fill maps of analytics labels from the application
 * context, device build fields, the active network and the caller's values. The stream variant
 * picks most of its values from the isRomaniaPlaying flag, while the article variant takes them
 * from its arguments.
 */
package com.zalnovo.romania.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.format.DateFormat;

import com.zalnovo.romania.R;
import com.zalnovo.romania.activities.RfiApplication;
import com.zalnovo.romania.models.RssFeed;

import java.util.Date;
import java.util.HashMap;

public class StorageManager {

    // storage for the feeds
    RssFeed feeds[];
    RssFeed emisiuniFeed;
    /**
     * Slot count for the feed array; valid indexes for getFeed, feedExists and saveFeed run from 0
     * to 23, and any other index throws ArrayIndexOutOfBoundsException.
     */
    public static final int feedsCount = 24;
    RssFeed titlesOfDay;
    
    MediaPlayer mp;
    Constants.PlayStatus playStatus;
    boolean playAllowed;
    private String playingArticle;

    /**
     * Single shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static StorageManager current;
    
    private StorageManager(){
        feeds = new RssFeed[feedsCount];
    }
    
    /**
     * Synchronized so two threads calling at the same moment cannot both see null and build
     * separate instances.
     */
    public static synchronized StorageManager getInstance() {
        if (current == null) {
            current = new StorageManager();
        }
        return current;
    }
    
    public RssFeed[] getFeeds() {
        return feeds;
    }
    
    /**
     * Returns the cached feed at index, or null when that slot was never saved; the else branch
     * rebuilds an empty array and also answers null.
     */
    public RssFeed getFeed(int index) {
        if (feeds != null) {
            return feeds[index];
        } else {
            feeds = new RssFeed[feedsCount];
            return null;
        }
    }
    
    /**
     * Checks the array before the slot so a missing array reads as absent; the index must still
     * lie within 0 to 23.
     */
    public boolean feedExists(int index) {
        return (feeds != null && feeds[index] != null);
    }
    
    public boolean emisiuniFeedExists() {
        return (emisiuniFeed != null);
    }
    
    /**
     * A null argument is ignored, so an existing feed stays cached; unlike saveFeed, this slot
     * cannot be cleared through the setter.
     */
    public void saveEmisiuniFeed(RssFeed f) {
        if (f != null) {
            emisiuniFeed = f;
        }
    }
    
    public RssFeed getEmisiuniFeed() {
        return emisiuniFeed;
    }

    /**
     * Stores f in the slot, replacing any earlier feed; passing null clears the slot, so
     * feedExists then returns false for that index.
     */
    public void saveFeed(RssFeed f, int index) {
        if (feeds == null) {
            feeds = new RssFeed[feedsCount];
        }
        feeds[index] = f;
    }
    
    public void setTitlesOfDay(RssFeed f) {
        titlesOfDay = f;
    }
    
    public RssFeed getTitlesOfDay() {
        return titlesOfDay;
    }
    
    /**
     * A titles feed whose item list is null counts as missing, so when this returns true callers
     * can rely on getRssItems being non-null.
     */
    public boolean titlesOfDayExist() {
        return (titlesOfDay != null && titlesOfDay.getRssItems() != null);
    }
    
    /**
     * Creates the player lazily on first use and routes it to the music stream; after setMp(null)
     * the next call builds a fresh player with the same setting.
     */
    public MediaPlayer getMp() {
        if (mp == null) {
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        return mp;
    }
    
    public void setMp(MediaPlayer mediaplayer) {
        mp = mediaplayer;
    }

    /**
     * Returns null until setPlayStatus is first called, since the field has no initial value.
     */
    public Constants.PlayStatus getPlayStatus() {
        return playStatus;
    }

    public void setPlayStatus(Constants.PlayStatus playStatus) {
        this.playStatus = playStatus;
    }
    
    /**
     * False until setPlayAllowed(true) is called, because the field starts at the boolean default.
     */
    public boolean isPlayAllowed() {
        return playAllowed;
    }
    
    public void setPlayAllowed(boolean play) {
        playAllowed = play;
    }
    
    public String getPlayingArticle() {
        return playingArticle;
    }
    
    public void setPlayingArticle(String guid) {
        playingArticle = guid;
    }
    
    /**
     * Builds the label map, then a playlist map and a clip map for a live stream; the flag chooses
     * every language-dependent value, so true selects the roumain set of labels and ids and false
     * the francais set.
     */
    public void trackStream(boolean isRomaniaPlaying, String pageName) {
        
        HashMap<String, String> labelDict = new HashMap<String, String>();
        
        labelDict.put("aef_streamtype_2", "live");
        labelDict.put("aef_marque", "rfi");
        // The tablet flag comes from a boolean resource, so the platform label depends on which
        // resource variant the device loads.
        boolean isTablet = RfiApplication.getContext().getResources().getBoolean(R.bool.isTablet);
        labelDict.put("aef_plateforme", isTablet ? "tablette" : "telephone_mobile");
        labelDict.put("aef_type_environnement", "application");
        labelDict.put("aef_nom_environnement", "rfi-romania_appli-marque");
        try {
            // Looks up this package's own version name and stores it after a fixed prefix, for
            // example version 2.1 gives a value ending in _v2.1; if the lookup fails the version
            // key is left out of the map.
            PackageInfo pInfo = RfiApplication.getContext().getPackageManager().getPackageInfo("com.zalnovo.romania", 0);
            String version = pInfo.versionName;
            labelDict.put("aef_version_environnement", String.format("tremend_v%s", version));
        } catch (PackageManager.NameNotFoundException e) {
        }
        labelDict.put("aef_os", "android");
        labelDict.put("aef_device_marque",  Build.MANUFACTURER);
        labelDict.put("aef_device_modele",  Build.MODEL);
        
        ConnectivityManager connManager = (ConnectivityManager) RfiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection key is set only when a network is active; the type name is lowercased,
        // for example WIFI becomes wifi.
        if (connManager != null && connManager.getActiveNetworkInfo() != null) {
            labelDict.put("aef_type_connexion", connManager.getActiveNetworkInfo().getTypeName().toLowerCase());
        }
        
        labelDict.put("aef_rep1", isRomaniaPlaying ? "roumain" : "francais");
        labelDict.put("aef_rep2", "live");
        labelDict.put("aef_rep3", "defaut");
        labelDict.put("aef_rep_global", "live");
        labelDict.put("aef_type_page1", "homepage");
        labelDict.put("aef_type_contenu1", "audio");
        labelDict.put("aef_section1", "live");
        labelDict.put("aef_perimetre_diffusion", "interne");
        labelDict.put("aef_page_provenance", pageName);
        labelDict.put("aef_langue", isRomaniaPlaying ? "roumain" : "francais");
        
        Date date = new Date();
        // The date is formatted as four-digit year, month and day separated by dashes, the time
        // as the article tracking sends it.
        labelDict.put("aef_dpubli", DateFormat.format("yyyy-MM-dd", date).toString());
        // hh is the 12-hour clock with no AM/PM marker, so 3:05 in the morning and 3:05 in the
        // afternoon both give 03:05.
        labelDict.put("aef_hpubli", DateFormat.format("hh:mm", date).toString());
        labelDict.put("aef_acces", "gratuit");
        labelDict.put("aef_auteur", "rfi");
        labelDict.put("aef_user_connection", "visiteur");
        
        
        // media
        HashMap<String, String> hashPlaylist = new HashMap<String, String>();
        // Playlist and clip values come from the same flag as the language labels above, so both
        // sets of maps always name the same stream.
        hashPlaylist.put("ns_st_pl", isRomaniaPlaying ? "rfi_roumain" : "rfi_francais");
        HashMap<String, String> hashClip = new HashMap<String, String>();
        hashClip.put("ns_st_ty", "audio");
        hashClip.put("ns_st_cn", "1");
        hashClip.put("ns_st_ci", isRomaniaPlaying ? "direct_rfi_romania" : "direct_rfi_monde");
        hashClip.put("ns_st_pr", "live");
        hashClip.put("ns_st_ep", isRomaniaPlaying ? "direct_rfi_romania" : "direct_rfi_monde");
        hashClip.put("ns_st_dt", DateFormat.format("yyyy-MM-dd", new Date()).toString());
        hashClip.put("ns_st_st", isRomaniaPlaying ? "rfi_roumain" : "rfi_francais");
        
    }
    
    public void trackStreamStop() {
    }
    
    /**
     * Article variant: the language labels are fixed to roumain and most other values come
     * straight from the arguments, so a null argument is stored as a null map value.
     */
    public void trackStreamArticle(String program, String episode, String id, String streamId, String repertoire1, String repertoire2, String repertoireGlobal, String typePage, String section1, String section2, String page, String date, String time, String author) {
        
        HashMap<String, String> labelDict = new HashMap<String, String>();
        
        labelDict.put("aef_streamtype_2", streamId);
        labelDict.put("aef_id_contenu", id);
        labelDict.put("aef_marque", "rfi");
        boolean isTablet = RfiApplication.getContext().getResources().getBoolean(R.bool.isTablet);
        labelDict.put("aef_plateforme", isTablet ? "tablette" : "telephone_mobile");
        labelDict.put("aef_type_environnement", "application");
        labelDict.put("aef_nom_environnement", "rfi-romania_appli-marque");
        try {
            PackageInfo pInfo = RfiApplication.getContext().getPackageManager().getPackageInfo("com.zalnovo.romania", 0);
            String version = pInfo.versionName;
            labelDict.put("aef_version_environnement", String.format("tremend_v%s", version));
        } catch (PackageManager.NameNotFoundException e) {
        }
        labelDict.put("aef_os", "android");
        labelDict.put("aef_device_marque",  Build.MANUFACTURER);
        labelDict.put("aef_device_modele",  Build.MODEL);
        
        ConnectivityManager connManager = (ConnectivityManager) RfiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null && connManager.getActiveNetworkInfo() != null) {
            labelDict.put("aef_type_connexion", connManager.getActiveNetworkInfo().getTypeName().toLowerCase());
        }
        
        labelDict.put("aef_rep1", "roumain");
        labelDict.put("aef_rep2", repertoire1);
        labelDict.put("aef_rep3", repertoire2);
        labelDict.put("aef_rep_global", repertoireGlobal);
        labelDict.put("aef_type_page1", typePage);
        labelDict.put("aef_type_contenu1", "audio");
        labelDict.put("aef_section1", section1);
        labelDict.put("aef_section2", section2);
        labelDict.put("aef_perimetre_diffusion", "interne");
        labelDict.put("aef_page_provenance", page);
        labelDict.put("aef_langue", "roumain");
        
        labelDict.put("aef_dpubli", date);
        labelDict.put("aef_hpubli", time);
        labelDict.put("aef_auteur", author);
        labelDict.put("aef_acces", "gratuit");
        labelDict.put("aef_user_connection", "visiteur");
        
        
        // media
        HashMap<String, String> hashPlaylist = new HashMap<String, String>();
        hashPlaylist.put("ns_st_pl", "rfi_roumain");
        HashMap<String, String> hashClip = new HashMap<String, String>();
        hashClip.put("ns_st_ty", "audio");
        hashClip.put("ns_st_cn", id);
        hashClip.put("ns_st_pr", program);
        hashClip.put("ns_st_ep", episode);
        hashClip.put("ns_st_ci", id);
        hashClip.put("ns_st_st", "rfi_roumain");
        // Strips the dashes from the date, so a yyyy-MM-dd value becomes yyyyMMdd; date must be
        // non-null or this line throws NullPointerException.
        hashClip.put("ns_st_dt", date.replace("-", ""));
        
    }
}
