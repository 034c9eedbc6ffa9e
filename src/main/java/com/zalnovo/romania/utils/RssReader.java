package com.zalnovo.romania.utils;

import com.zalnovo.romania.models.RssFeed;
import com.zalnovo.romania.models.RssItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an RSS 2.0 document. Blocking network I/O, so callers run it off the UI thread.
 */
public class RssReader {

    /**
     * Every item of the channel, in document order. A missing element reads as "" and a missing
     * pubDate as null; a pubDate that is not RFC 822 throws.
     */
    public static RssFeed read(URL url) throws Exception {
        InputStream in = url.openStream();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            RssFeed feed = new RssFeed();
            NodeList items = doc.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element element = (Element) items.item(i);
                RssItem item = new RssItem();
                item.setTitle(text(element, "title"));
                item.setGuid(text(element, "guid"));
                item.setDescription(text(element, "description"));
                item.setEmisiune(text(element, "emisiune"));
                String pubDate = text(element, "pubDate");
                if (pubDate.length() > 0) {
                    item.setPubDate(rfc822.parse(pubDate));
                }
                feed.getRssItems().add(item);
            }
            return feed;
        } finally {
            in.close();
        }
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
