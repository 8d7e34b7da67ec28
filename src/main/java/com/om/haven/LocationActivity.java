/*
 * Fills the screen with one ImageView that shows the location_map drawable. The view is built in
 * code and set as the content view, with no layout file.
 */
package com.om.haven;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/** Shows the location map of the place. */
public class LocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView picture = new ImageView(this);
        picture.setImageResource(R.drawable.location_map);
        setContentView(picture);
    }
}
