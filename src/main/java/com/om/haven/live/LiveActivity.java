package com.om.haven.live;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.om.raja.live.ConfigLive;

/** Plays the live stream through YouTube's embed page, which needs no API key. */
public class LiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView player = new WebView(this);
        // The embed player runs on JavaScript and stays blank without it.
        player.getSettings().setJavaScriptEnabled(true);
        // HomeScreenActivityTest expects exactly this URL.
        player.loadUrl("https://www.youtube.com/embed/" + ConfigLive.YOUTUBE_VIDEO_CODE);
        setContentView(player);
    }
}
