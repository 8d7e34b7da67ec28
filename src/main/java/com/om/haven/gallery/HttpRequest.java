/*
 * Runs one HTTP POST off the main thread with OkHttp and hands the reply to a BaseFragment
 * activity. Callers set the URL, form params, request tag, context, activity and flags through
 * setters, then execute the task: onPreExecute checks connectivity and may show the shared
 * progress dialog, doInBackground calls makeHttpCall, and onPostExecute filters marker and error
 * replies before calling processRequest. The OkHttpClient is static and built on first use, so
 * every task shares it, its in-memory cookie jar and the cookie set kept in default shared
 * preferences. A request tag equal to Constants.UPLOAD_KEY switches to a multipart image upload
 * instead of a form post.
 */
package com.om.haven.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.om.haven.BaseFragment;
import com.om.haven.Common;
import com.om.haven.ConnectionManager;
import com.om.haven.Constants;

import java.io.File;
import java.io.IOException;
import java.net.CookieStore;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;

/** This class is used to make Http requests to the server */
public class HttpRequest extends AsyncTask<String, String, String> {

    OkHttpClient httpClient;
    CookieStore cookieStore;
    String requestfor = "";
    Context context;

    public Boolean getIsbackgroundcl() {
        return isbackgroundcl;
    }

    public void setIsbackgroundcl(Boolean isbackgroundcl) {
        this.isbackgroundcl = isbackgroundcl;
    }

    /**
     * When true, failures stay silent: no processFailure call and no alert, and ERROR, empty, OFF
     * and Blocked replies reach processRequest unchanged.
     */
    Boolean isbackgroundcl = false;
    private Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context  = context;
    }

    private Boolean getIsloading() {
        return isloading;
    }

    public void setIsloading(Boolean isloading) {
        this.isloading = isloading;
    }

    private String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private ArrayList<NameValuePair> getParams() {
        return params;
    }

    public void setParams(ArrayList<NameValuePair> params) {
        this.params = params;
    }

    private String getRequestedfor() {
        return requestedfor;
    }

    public void setRequestedfor(String requestedfor) {
        this.requestedfor = requestedfor;
    }

    private BaseFragment getFragment() {
        return myactivity;
    }

    public void setFragment(BaseFragment myactivity) {
        this.myactivity = myactivity;
    }

    /**
     * Codes passed to processFailure: 0 when the device is offline before the request, 1 when the
     * background call produced the Exception marker.
     */
    public static final int ERROR_NO_INTERNET = 0;
    BaseFragment myactivity;
    Boolean isloading;
    String url;
    ArrayList<NameValuePair> params;
    String result = "";
    public static final int ERROR_EXCEPTION = 1;
    String requestedfor;
    ConnectionManager cm;

    /**
     * Any exception yields the "Exception" marker, which onPostExecute reports as a failure.
     */
    @Override
    protected String doInBackground(String... url) {

        String output = null;

        try {
            // The execute arguments are not read; the target comes from setUrl and the tag from
            // setRequestedfor.
            requestfor = getRequestedfor();

            output = makeHttpCall();

        } catch (Exception e) {
            e.printStackTrace();
            output = "Exception";
        }

        return output;
    }

    /**
     * Joins the ';'-separated string stored under CookiesPlugin in reminderJsonPrefs with "; "
     * between parts, e.g. "a=1;b=2" becomes "a=1; b=2"; with nothing stored it returns "Y".
     */
    private String cookieHeader()
    {
        SharedPreferences preferences = context.getSharedPreferences("reminderJsonPrefs", Context.MODE_PRIVATE);
        String cookieName = "CookiesPlugin";

        String storedCookie = preferences.getString(cookieName, "Y");

        String [] cookieValues = storedCookie.split(";");

        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0; i < cookieValues.length; i++)
        {
            cookieValues[i].split("=");
            if (i > 0)
                cookieHeader.append("; ");
            cookieHeader.append(cookieValues[i]);
        }
        return cookieHeader.toString();
    }

    public String makeHttpCall() throws IOException {

        // Built once per process and reused; its interceptors call getContext on the task that
        // built it, so preferences are read through that first task's context.
        if(client == null) {
            Log.e("hrer","here");
            client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request.Builder builder = chain.request().newBuilder();
                            // Sends the name=value part of every stored Set-Cookie line as its own
                            // Cookie header on each request.
                            Set<String> cookies = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet(Constants.PREF_COOKIES, new HashSet<String>());
                            for (String cookie : cookies) {
                                // split(";")[0] keeps only the name=value part, e.g. "sid=abc;
                                // Path=/" sends "sid=abc".
                                builder.addHeader("Cookie", cookie.split(";")[0]);
                                Log.v("OkHttp", "Adding Cookie header");
                            }
                            return chain.proceed(builder.build());
                        }
                    }).addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());

                    // Only replies that carry Set-Cookie touch the stored set, and then the new
                    // set replaces the old one whole, so cookies absent from this reply are
                    // dropped; replies without Set-Cookie leave it as is.
                    if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                        HashSet<String> cookies = new HashSet<>();
                        for (String header : originalResponse.headers("Set-Cookie")) {
                            cookies.add(header);
                        }
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already hold the new set for the next request.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putStringSet(Constants.PREF_COOKIES, cookies).apply();
                    }

                    return originalResponse;
                }
            })            .cookieJar(new CookieJar() {
                // A separate in-memory jar keyed by host, where each saved list replaces that
                // host's earlier list; it lives as long as the static client.
                private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    cookieStore.put(url.host(), cookies);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = cookieStore.get(url.host());
                    return cookies != null ? cookies : new ArrayList<Cookie>();
                }
            })
                    .build();
        }

        FormBody.Builder formBody = new FormBody.Builder();

        // Pairs with a null name or value are skipped; with no params the POST carries an empty
        // form body.
        if(params != null) {
            int paramSize = getParams().size();
            for(int i = 0; i < paramSize; i++) {
                if(getParams().get(i).getName() != null && getParams().get(i).getValue() != null) {
                    formBody.add(getParams().get(i).getName(), getParams().get(i).getValue());
                }
            }
        }

        RequestBody requestBody = formBody.build();
        // On the upload path the first pair's value is the local image path, and neither the form
        // body nor any other params are sent; a null or empty list throws here and doInBackground
        // returns the Exception marker.
        if(Constants.UPLOAD_KEY.equals(getRequestedfor())){
            NameValuePair p = params.get(0);
            String sourceImageFile = p.getValue();

          return  uploadImage(getUrl(), sourceImageFile);
        }
        else {
            Request request = new Request.Builder().url(getUrl()).post(requestBody).build();
            Response response = client.newCall(request).execute();

            // A non-2xx status throws, which doInBackground turns into the "Exception" marker.
            if (!response.isSuccessful()) {
                this.result = "";
                response.close();
                throw new IOException("Unexpected code" + response.toString());
            }
            // The body is trimmed, so " ok \n" yields "ok" and a whitespace-only reply becomes
            // empty, which onPostExecute treats as a technical problem.
            this.result = response.body().string().trim();
            return this.result;
        }

    }

    /**
     * Shared by every HttpRequest and by uploadImage; null until the first makeHttpCall.
     */
    static OkHttpClient client;

    /**
     * Uses the shared static client, so makeHttpCall must run first or client is null and the
     * method returns the "Exception" marker.
     */
    public static String uploadImage(String url, String sourceImageFile) {

        try {
            File sourceFile = new File(sourceImageFile);

            final MediaType MEDIA_TYPE = MediaType.parse("image/jpg");

            // Opening the file as a URL and reading its stream fails early when the path is
            // missing or unreadable, which lands in the catch and returns the Exception marker.
            URL extractUrl = sourceFile.toURL();

            URLConnection connection = extractUrl.openConnection();
            connection.getContentType();
            connection.getInputStream().close();
            // Takes the text after the last '/', e.g. "/sdcard/pics/cat.jpg" gives "cat.jpg"; with
            // no '/', lastIndexOf gives -1, so substring(0) keeps the whole path.
            String filename= sourceImageFile.substring(sourceImageFile.lastIndexOf("/")+1);

            RequestBody fileBody = RequestBody.create(MEDIA_TYPE, sourceFile);
            // The form carries a text field uploadFile set to image001.jpg and a file part, sent
            // as image/jpg, whose field and file names are both the file name.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("uploadFile", "image001.jpg")
                    .addFormDataPart(filename, filename, fileBody)
                    .build();


            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code" + response.toString());
            }

            // Removes newlines so the reply compares as one line, e.g. "ok\n" becomes "ok"; an
            // error status or any other error returns the "Exception" marker.
            return response.body().string().replace("\n","");
        } catch (Exception e) {
            Log.e("TAG", "Other Error: " + e.getLocalizedMessage());
        }

        return "Exception";

    }

    @Override
    protected void onPreExecute() {
        // Offline foreground requests report ERROR_NO_INTERNET and alert, but the task is not
        // cancelled, so doInBackground still runs; otherwise getIsloading is unboxed, so isloading
        // must be set before execute, and if it is left null the exception is caught and logged
        // and no dialog shows.
        try {
            cm = new ConnectionManager(getContext());
            if (!cm.isConnectingToInternet() && !isbackgroundcl) {
                myactivity.processFailure(ERROR_NO_INTERNET);
                Common.showalert("Please check your internet settings",context);
            } else if(getIsloading()){
                Common.startProgressDialog(context);
            }
            super.onPreExecute();
        } catch (Exception e) {
            e.printStackTrace();
            Common.myLog("HttpReqResp","Exception in onPreExecute");
        }
    }

    protected void onProgressUpdate(Integer... values) {
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onPostExecute(String outPut) {
        // Checks run in order and the first match returns; the finally block stops the progress
        // dialog on every path, including early returns and an exception thrown by processRequest.
        try {
            // In background mode the Exception marker is dropped and processRequest is not called.
            if("Exception".equals(outPut)) {
                if (!isbackgroundcl) {
                    myactivity.processFailure(ERROR_EXCEPTION);
                    Common.showalert("Internet Connection Too Slow Or The Server May Be Too Busy.",context);
                }
                return;
            }

            if("ERROR".equalsIgnoreCase(outPut) && !isbackgroundcl ) {
                Common.showalert("There is some technical problem !!.",context);
                Common.stopProgressDialog();
                return;
            }
            if("".equals(outPut) && !isbackgroundcl) {
                Common.showalert("There is some technical problem !!.",context);
                Common.stopProgressDialog();
                return;
            }
            // Shows the text between the first and second "---", e.g. "OFF@---Down for upkeep"
            // shows "Down for upkeep".
            if(outPut.contains("OFF@---") && !isbackgroundcl) {
                String message = outPut.split("---")[1];
                Common.showalert(message,context);
                Common.stopProgressDialog();
                return;
            }
            if(outPut.contains("<head><title>Blocked</title></head>") && !isbackgroundcl) {
                // Shows the text inside the first centred h3 of a Blocked page; if that tag is
                // missing the index throws, the exception is caught, and the dialog is still
                // stopped.
                String message = outPut.split("<h3 style='text-align:center;'>")[1].split("</h3>")[0];
                Common.showalert(message,context);
                Common.stopProgressDialog();
                return;
            }

            // The tag from setRequestedfor lets the activity's processRequest tell which request
            // answered.
            myactivity.processRequest(outPut, requestedfor);

        } catch (Exception e) {
            e.printStackTrace();
            Common.stopProgressDialog();
        } finally {
            Common.stopProgressDialog();
        }
    }
}
