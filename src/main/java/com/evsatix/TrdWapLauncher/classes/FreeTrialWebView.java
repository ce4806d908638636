/*
 * Web client that walks a WebView through a list of URLs. Each time a page finishes, it loads the
 * next entry from the list.
 */
package com.evsatix.TrdWapLauncher.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zed.toneroom.configuration.ConfigurationHelper;

public class FreeTrialWebView extends WebViewClient
{
    private String TAG = "MAIN";
    private Context context = null;
    private String[] urls = null;
    /**
     * Index of the next URL to load; it only moves forward.
     */
    private int startPos = 0;
    private WebView view = null;

    public FreeTrialWebView(Context act)
    {
        context = act;
    }

    /**
     * onPageFinished reads urls, so this constructor is the one to use.
     */
    public FreeTrialWebView(Context act, String[] aUrls, int aPos)
    {
        context = act;
        urls = aUrls;
        startPos = aPos;
        view = view;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        ConfigurationHelper.getInstance();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        ConfigurationHelper.getInstance();

        // Load the next url of the list once the previous page has finished
        if(startPos < urls.length)
        {
            view.loadUrl(urls[startPos]);
            startPos++;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        ConfigurationHelper.getInstance();
    }

}
