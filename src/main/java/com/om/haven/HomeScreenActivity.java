/*
 * Main screen whose bottom navigation opens the gallery, live, location and layout activities, or
 * starts a feedback email.
 */
package com.om.haven;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.om.haven.gallery.GalleryActivity;
import com.om.haven.live.LiveActivity;

public class HomeScreenActivity extends AppCompatActivity  {

    private TextView mTextMessage;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected; an unknown id returns false and
            // the selection stays where it was.
            switch (item.getItemId()) {
                case R.id.gallery:
                    startActivity(new Intent(HomeScreenActivity.this, GalleryActivity.class));
                    return true;
                case R.id.live:
                    startActivity(new Intent(HomeScreenActivity.this, LiveActivity.class));
                    return true;
                case R.id.location:
                    startActivity(new Intent(HomeScreenActivity.this, LocationActivity.class));
                    return true;
                case R.id.layout:
                    startActivity(new Intent(HomeScreenActivity.this, LayoutActivity.class));
                    return true;
                case R.id.feedback:
                    // The intent names one mail app's compose activity by package and class,
                    // prefills the recipient and subject as extras, and is wrapped in a chooser
                    // titled Send mail.
                    final Intent in = new Intent(Intent.ACTION_SENDTO);
                    in.setType("text/plain");
                    in.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");

                    in.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@haven.example"});
                    in.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Application");

                    startActivity(Intent.createChooser(in, "Send mail..."));
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // The listener is attached only after setContentView inflates the layout, since
        // findViewById finds no navigation view before that.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

    }
}
