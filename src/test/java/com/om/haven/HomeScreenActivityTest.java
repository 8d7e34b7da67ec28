/*
 * Launches the app through its launcher entry under Robolectric and checks the bottom navigation.
 * Each tab tap is caught as the Intent it starts rather than followed. open then builds the target
 * screen from that Intent, so each screen is tested the way the tab would start it. The checks
 * cover the tab count, each tab's target class, the feedback chooser, and what the live, location
 * and layout screens show.
 */
package com.om.haven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.om.haven.gallery.GalleryActivity;
import com.om.haven.live.LiveActivity;
import com.om.raja.live.ConfigLive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    private Activity home;

    /** Launches the app as the launcher does: through the manifest's launcher entry. */
    @Before
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Resolving the launcher Intent from the package manager checks that the manifest declares
        // the launcher activity. It does not start a known class directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.om.haven");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the lifecycle up to resume, so the navigation view exists and can take
        // clicks.
        home = Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Taps the tab, starts the screen that it asks for and returns the view that the screen shows. */
    private View open(Class<? extends Activity> screen, int id) {
        // The screen is built from the Intent that the tap produced, so it gets whatever extras
        // the tab adds.
        Activity opened = Robolectric.buildActivity(screen, tap(id)).setup().get();
        // The first child of android.R.id.content is the view the screen passed to setContentView.
        return ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Intent tap(int id) {
        home.findViewById(id).performClick();
        // Each call takes the next started Intent off the queue. If the click started nothing, it
        // returns null, and the caller's getComponent then fails.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void startShowsFiveTabsAndEachOpensItsScreen() {
        Menu menu = ((BottomNavigationView) home.findViewById(R.id.navigation)).getMenu();
        // The feedback tab accounts for the fifth item. It starts a chooser, not a screen, so it
        // is checked in its own test.
        assertEquals(5, menu.size());
        assertEquals(GalleryActivity.class.getName(), tap(R.id.gallery).getComponent().getClassName());
        assertEquals(LiveActivity.class.getName(), tap(R.id.live).getComponent().getClassName());
        assertEquals(LocationActivity.class.getName(), tap(R.id.location).getComponent().getClassName());
        assertEquals(LayoutActivity.class.getName(), tap(R.id.layout).getComponent().getClassName());
    }

    @Test
    public void feedbackStartsAChooserForTheMail() {
        Intent chooser = tap(R.id.feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real mail Intent, which has to be read back from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail Intent names a specific compose activity class, so the chooser is built around
        // it rather than around any mail app.
        assertEquals("com.google.android.gm.ComposeActivityGmail", mail.getComponent().getClassName());
        assertArrayEquals(new String[] {"feedback@haven.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback from Application", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void liveLoadsTheEmbedPageOfTheStream() {
        WebView player = (WebView) open(LiveActivity.class, R.id.live);
        // The WebView is expected to have loaded the embed page built from the configured video
        // code.
        assertEquals("https://www.youtube.com/embed/" + ConfigLive.YOUTUBE_VIDEO_CODE, shadowOf(player).getLastLoadedUrl());
    }

    @Test
    public void locationAndLayoutShowTheirPictures() {
        Drawable map = ((ImageView) open(LocationActivity.class, R.id.location)).getDrawable();
        // getCreatedFromResId shows which resource the drawable came from, which tells the two
        // pictures apart.
        assertEquals(R.drawable.location_map, shadowOf(map).getCreatedFromResId());
        Drawable plan = ((ImageView) open(LayoutActivity.class, R.id.layout)).getDrawable();
        assertEquals(R.drawable.layout_plan, shadowOf(plan).getCreatedFromResId());
    }
}
