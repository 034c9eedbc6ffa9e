package com.zalnovo.romania.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * Runnable that does blocking network I/O in run(), so it needs a worker thread. Its only result
 * is a message posted to replyTo.
 */
public class StreamURLTask implements Runnable {
    
    private Handler replyTo;
    
    public static final String STREAM_URL = "test";
    
    public StreamURLTask(Handler replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    public void run() {
        ArrayList<String> urls = readURLs("http://www.rfi.ro/rfi_roacc.m3u");
        if (urls != null) {
            // we find the right url, which is the one AFTER the url with the mp3 extension
            
            int index = 0;
            for (String url : urls) {
                
                // This matches "mp3" anywhere in the line, not just at the end. If no line
                // matches, index ends at urls.size() and the guard below returns. For example,
                // lines [a, b.mp3, c] give index 1 and send c.
                if (url.contains("mp3")) {
                    break;
                }
                index++;
            }

            // no line follows the mp3 entry, so there is no stream to send
            if (index + 1 >= urls.size()) {
                return;
            }

            // send the url to the UI thread
            Bundle data = new Bundle();
            // The receiver must read the value under the same STREAM_URL key.
            data.putSerializable(STREAM_URL, urls.get(index+1));  // the + 1 gives us the RIGHT stream, the one we want
            Message msg = Message.obtain();
            msg.setData(data);
            if (replyTo != null) {
                replyTo.sendMessage(msg);
            }
        }
    }
    
    /**
     * Returns every line of the body, blank ones included. Returns an empty list for an empty body
     * and null on any failure. An empty list leaves index at 0, and run() then returns without
     * sending.
     */
    public ArrayList<String> readURLs(String url) {
        ArrayList<String> allURLs = new ArrayList<String>();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
            String str;
            while ((str = in.readLine()) != null) {
                allURLs.add(str);
            }
        } catch(Exception e) {
            e.printStackTrace();
            allURLs = null;

        }

        return allURLs;
    }

}
