/*
 * RoboSpice request with no parameters that GETs a fixed JSON feed through Spring's RestTemplate
 * and maps it into ArticleNodes, the same shape that ArticleDetailRequest uses.
 */
package com.zalnovo.romania.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.zalnovo.romania.models.ArticleNodes;

public class NowPlayingRequest extends SpringAndroidSpiceRequest<ArticleNodes>
{
    
    
    public NowPlayingRequest()
    {
        super(ArticleNodes.class);
    }

    @Override
    public ArticleNodes loadDataFromNetwork() throws Exception
    {
	Log.d("", "URL: http://www.broadcaster.example/app/json/rfi_live");
        return getRestTemplate().getForObject("http://www.broadcaster.example/app/json/rfi_live", ArticleNodes.class);
    }
}
