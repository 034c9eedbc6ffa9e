/*
 * Plain holder filled by field name: each public field is named exactly as its JSON key, and each
 * getter returns its field unchanged. There are no setters and no checks, so a key missing from
 * the JSON leaves its field null.
 */
package com.zalnovo.romania.models;

/**
 * One node of the JSON feeds. post_date reads "yyyy-MM-dd hh:mm:ss"; image may hold several
 * comma-separated URLs.
 */
public class Article
{
  public String title;
  public String artist;
  public String field_emisiune_reference;
  public String audio;
  /**
   * Kept as the raw string in the format named above; nothing here parses it, so a caller that
   * needs a time must parse it itself.
   */
  public String post_date;
  public String categorie;
  public String authors;
  public String content_type;
  public String link;
  public String shortDesc;
  /**
   * The getter returns the whole comma-separated text; splitting it into single addresses is left
   * to each caller.
   */
  public String image;
  public String zona;
  public String teaser;
  public String description;

  public String getTitle()
  {
    return title;
  }

  public String getArtist()
  {
    return artist;
  }

  public String getField_emisiune_reference()
  {
    return field_emisiune_reference;
  }

  public String getAudio()
  {
    return audio;
  }

  public String getPost_date()
  {
    return post_date;
  }

  public String getCategorie()
  {
    return categorie;
  }

  public String getAuthors()
  {
    return authors;
  }

  public String getContent_type()
  {
    return content_type;
  }

  public String getLink()
  {
    return link;
  }

  public String getShortDesc()
  {
    return shortDesc;
  }

  public String getImage()
  {
    return image;
  }

  public String getZona()
  {
    return zona;
  }

  public String getTeaser()
  {
    return teaser;
  }

  public String getDescription()
  {
    return description;
  }
}
