package com.om.haven;

public class Constants {

    public static String PREF_COOKIES = "Cookies";
    /**
     * When requestedfor equals this value, HttpRequest sends a multipart image upload instead of a
     * form post.
     */
    public static String UPLOAD_KEY = "Login1";
    /**
     * The gallery server's address; GalleryActivity asks it for the image list at "gallery".
     */
    public static String SERVER_URL = "http://127.0.0.1:8080/";

}
