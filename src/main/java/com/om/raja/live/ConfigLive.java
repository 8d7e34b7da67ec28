package com.om.raja.live;

/**
 * Holds compile-time constants only; callers read them statically, never through an instance.
 */
public class ConfigLive {

    /**
     * YouTube API key.
     * */
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * YouTube video ID of the live stream.
     * */
    public static final String YOUTUBE_VIDEO_CODE = "_oEA18Y8gM0";

}
