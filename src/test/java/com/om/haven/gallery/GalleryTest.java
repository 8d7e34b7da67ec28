/*
 * Runs HttpRequest and GalleryActivity against real HTTP servers on free local ports. One is
 * GalleryServer, serving a temporary image folder. The other is a server of the test's own, whose
 * reply and cookie handling each test controls. @Before resets the static client and points
 * Constants.SERVER_URL at the gallery server, so every test starts from a fresh client. Requests
 * run on background threads. await polls while advancing the main looper, so results that are
 * posted back, and Picasso's loads, get through. The tests check the gallery screen, uploads,
 * cookie storage and the alert shown for each kind of failure.
 */
package com.om.haven.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.om.haven.BaseFragment;
import com.om.haven.Constants;
import com.om.haven.HomeScreenActivity;
import com.om.haven.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.GalleryServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The Robolectric application. It serves as a plain Context for requests that need no screen.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A picture from the app's own resources. It is copied in as test images, so every served or
     * uploaded file has known bytes.
     */
    private final File picture = new File("src/main/res/drawable-nodpi/layout_plan.png");
    private HttpServer gallery;
    /** A server of the test's own: answers {@link #reply} with a cookie and records the Cookie sent. */
    private HttpServer other;
    /**
     * Base URL of the test's own server, ending in a slash, set once that server has started.
     */
    private String otherUrl;
    /**
     * The body the test's server sends next. Tests change it between requests, and an empty string
     * means a reply with no body.
     */
    private String reply = "ok";
    /**
     * The Cookie header of each request, in order, with null where none was sent.
     */
    private final ArrayList<String> cookiesSent = new ArrayList<>();

    /** Records what HttpRequest hands on. */
    public static class Screen extends BaseFragment {
        final ArrayList<String> results = new ArrayList<>();

        @Override
        public void processRequest(String output, String requestFor) {
            results.add(requestFor + ":" + output);
        }

        @Override
        public void processFailure(int error) {
            results.add("failure:" + error);
        }
    }

    @Before
    public void startServers() throws Exception {
        // The client is static: each test starts as a freshly started app does.
        HttpRequest.client = null;
        // Two files with image extensions give the gallery a listing of exactly two entries. The
        // server sorts them, so a.png comes before b.jpg.
        File images = folder.newFolder("images");
        Files.copy(picture.toPath(), new File(images, "a.png").toPath());
        Files.copy(picture.toPath(), new File(images, "b.jpg").toPath());
        // Port 0 lets the system pick a free port, so parallel runs do not collide.
        gallery = GalleryServer.start(0, images);
        Constants.SERVER_URL = "http://127.0.0.1:" + gallery.getAddress().getPort() + "/";

        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            cookiesSent.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
            // A length of -1 tells the JDK server there is no body. The char count equals the byte
            // count here because every reply used is ASCII.
            exchange.sendResponseHeaders(200, reply.isEmpty() ? -1 : reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        other.start();
        otherUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    @After
    public void stopServers() {
        gallery.stop(0);
        other.stop(0);
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is about ten seconds of wall time, then fails the
     * test if the condition still does not hold.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            // Advancing the clock lets Picasso's delayed batches through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.call());
    }

    /**
     * Calls makeHttpCall directly on this thread, with no screen and no dialogs, and returns the
     * raw reply. The one uploadFile parameter carries the given value, which may be null.
     */
    private String call(String url, String requestedfor, String value) throws Exception {
        HttpRequest request = new HttpRequest();
        request.setContext(app);
        request.setUrl(url);
        request.setRequestedfor(requestedfor);
        request.setParams(new ArrayList<NameValuePair>(Collections.singletonList(new BasicNameValuePair("uploadFile", value))));
        return request.makeHttpCall();
    }

    @Test
    public void galleryShowsEveryListedImageBehindAProgressDialog() throws Exception {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.gallery).performClick();
        // The screen is built from the Intent that the gallery tab started, just as the tab would
        // open it.
        GalleryActivity screen = Robolectric.buildActivity(GalleryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The loading flag on the request is expected to show a ProgressDialog before the reply
        // arrives.
        assertTrue(progress instanceof ProgressDialog);
        final GridView grid = (GridView) screen.findViewById(R.id.grid);
        await(() -> grid.getAdapter() != null);
        // Once the adapter is set, the reply has been handled, and the progress dialog must be
        // gone.
        assertFalse(progress.isShowing());
        assertEquals(2, grid.getAdapter().getCount());
        // Item 1 is b.jpg because the server sorts names, and its URL starts with SERVER_URL
        // because the server builds it from the request's Host header.
        assertEquals(Constants.SERVER_URL + "b.jpg", grid.getAdapter().getItem(1));
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < 2; i++) {
            final ImageView image = (ImageView) grid.getChildAt(i);
            // Waits until each cell holds a 240-pixel-wide bitmap, which means the downloaded
            // picture has replaced the placeholder.
            await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 240);
        }
    }

    @Test
    public void uploadStoresTheImageAndTheGalleryListsIt() throws Exception {
        File image = new File(folder.getRoot(), "new.png");
        Files.copy(picture.toPath(), image.toPath());
        // The upload key as requestedfor, with the file path in uploadFile, makes this call an
        // upload. The server answers with the stored file's URL.
        String url = call(Constants.SERVER_URL + "upload", Constants.UPLOAD_KEY, image.getPath());
        assertEquals(Constants.SERVER_URL + "new.png", url);
        // The server writes into the images folder, not next to the source file, so the bytes are
        // compared there.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(folder.getRoot(), "images/new.png").toPath()));
        // The new file must show up in the next gallery listing.
        assertTrue(call(Constants.SERVER_URL + "gallery", "Gallery", null).contains(url));
    }

    @Test
    public void aReplysCookieIsStoredAndSentBack() throws Exception {
        // The first request carries no cookie. The reply's Set-Cookie is expected to be stored
        // under PREF_COOKIES in the default shared preferences.
        call(otherUrl, "first", null);
        assertEquals(Collections.singleton("session=abc"),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet(Constants.PREF_COOKIES, null));
        // A restarted app has a new client; the stored cookie still goes out.
        HttpRequest.client = null;
        call(otherUrl, "second", null);
        // Expected Cookie headers in order: none on the first request, and session=abc on the
        // second, even though that one comes from a brand-new client.
        assertEquals("[null, session=abc]", cookiesSent.toString());
    }

    @Test
    public void failuresShowTheirAlertAndNeverReachProcessRequest() throws Exception {
        // A real activity is needed, so HttpRequest has somewhere to show its dialogs.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Each pair is a reply from the test's server and the alert message the test expects for
        // it. Plain markers like "ERROR" or an empty body give a generic message. The "OFF@---"
        // form carries its own message after the marker, and an HTML page yields the text of its
        // h3 element.
        String[][] cases = {
                {"Exception", "Internet Connection Too Slow Or The Server May Be Too Busy."},
                {"ERROR", "There is some technical problem !!."},
                {"", "There is some technical problem !!."},
                {"OFF@---Closed for today", "Closed for today"},
                {"<html><head><title>Blocked</title></head><h3 style='text-align:center;'>Access denied</h3></html>", "Access denied"},
        };
        for (String[] failure : cases) {
            reply = failure[0];
            assertEquals(failure[1], alertAfter(screen, "marker"));
        }
        // Across all five replies, only one processFailure call is expected, with ERROR_EXCEPTION,
        // and no call reaches processRequest.
        assertEquals("[failure:" + HttpRequest.ERROR_EXCEPTION + "]", screen.results.toString());

        // Without a network the task still runs.
        reply = "ok";
        screen.results.clear();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the request report ERROR_NO_INTERNET. The reply still
        // arrives, so marker:ok is recorded as well. The saved network info is then put back for
        // the later requests.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Please check your internet settings", alertAfter(screen, "marker"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // An upload of a missing file and an unreachable server are failures too.
        assertEquals(cases[0][1], alertAfter(screen, Constants.UPLOAD_KEY));
        // Once the server is stopped, the connection is refused, which is expected to count as
        // ERROR_EXCEPTION.
        other.stop(0);
        assertEquals(cases[0][1], alertAfter(screen, "marker"));
        assertEquals("[failure:" + HttpRequest.ERROR_NO_INTERNET + ", marker:ok, failure:" + HttpRequest.ERROR_EXCEPTION
                + ", failure:" + HttpRequest.ERROR_EXCEPTION + "]", screen.results.toString());
    }

    /** Runs one request for the screen and returns the message of the alert that it leaves. */
    private String alertAfter(Screen screen, String requestedfor) throws Exception {
        // The latest dialog from before the request is kept, so a new alert can be told apart from
        // a leftover one.
        Dialog before = ShadowDialog.getLatestDialog();
        final HttpRequest request = new HttpRequest();
        request.setContext(screen);
        request.setFragment(screen);
        request.setUrl(otherUrl);
        request.setRequestedfor(requestedfor);
        // Every request carries a path to a file that does not exist. It only matters when
        // requestedfor is the upload key.
        request.setParams(new ArrayList<NameValuePair>(Collections.singletonList(new BasicNameValuePair("uploadFile", folder.getRoot() + "/missing.png"))));
        request.setIsloading(true);
        request.execute();
        // FINISHED means onPostExecute has run on the main looper, so any alert has already been
        // shown.
        await(() -> request.getStatus() == AsyncTask.Status.FINISHED);
        Dialog alert = ShadowDialog.getLatestDialog();
        // The request must leave a new dialog, and it must still be on screen.
        assertTrue(alert != before && alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }
}
