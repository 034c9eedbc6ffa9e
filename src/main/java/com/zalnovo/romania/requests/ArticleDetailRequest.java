/*
 * RoboSpice request that GETs one article's JSON by id through Spring's RestTemplate and maps it
 * into ArticleNodes.
 */
package com.zalnovo.romania.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.zalnovo.romania.models.ArticleNodes;

public class ArticleDetailRequest extends SpringAndroidSpiceRequest<ArticleNodes>
{
    private String articleId;

    public ArticleDetailRequest(String articleId)
    {
        super(ArticleNodes.class);
        this.articleId = articleId;
    }

    @Override
    public ArticleNodes loadDataFromNetwork() throws Exception
    {
        Log.d("", String.format("URL: http://www.broadcaster.example/app/json/node/%s", articleId));
        // The id goes into the path as given through %s; the log line formats the same URL.
        return getRestTemplate().getForObject(String.format("http://www.broadcaster.example/app/json/node/%s", articleId), ArticleNodes.class);
    }
}
