package com.om.haven;

public class Constants {

    public static String PREF_COOKIES;
    /**
     * When requestedfor equals this value, HttpRequest sends a multipart image upload instead of a
     * form post.
     */
    public static String UPLOAD_KEY = "Login1";

}
