package com.zalnovo.romania.models;

import java.util.ArrayList;

/**
 * A parsed RSS feed: its items in document order.
 */
public class RssFeed
{
    private ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems()
    {
        return rssItems;
    }
}
