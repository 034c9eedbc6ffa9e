package com.zalnovo.romania.models;

import java.util.Date;

/**
 * One item of an RSS feed. The guid holds the node id followed by a space and the site's address.
 */
public class RssItem
{
    private String title;
    private String guid;
    private String description;
    private Date pubDate;
    private String emisiune;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getPubDate()
    {
        return pubDate;
    }

    public void setPubDate(Date pubDate)
    {
        this.pubDate = pubDate;
    }

    public String getEmisiune()
    {
        return emisiune;
    }

    public void setEmisiune(String emisiune)
    {
        this.emisiune = emisiune;
    }
}
