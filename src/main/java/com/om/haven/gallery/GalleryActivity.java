/*
 * Shows a grid of the images that the server lists. onCreate starts an HttpRequest for the gallery
 * URL with loading turned on, and the reply text comes back to processRequest. processRequest
 * parses it into URLs and binds them to the grid, and Picasso fetches each picture as its cell is
 * drawn. On failure no adapter is ever set, so the grid stays empty.
 */
package com.om.haven.gallery;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.om.haven.BaseFragment;
import com.om.haven.Constants;
import com.om.haven.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/** Shows every image that the gallery server lists. */
public class GalleryActivity extends BaseFragment {

    /**
     * The tag goes out as requestedfor and comes back as requestFor, which processRequest does not
     * check.
     */
    private static final String REQUEST_GALLERY = "Gallery";
    private GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The grid must be found before the request starts, because processRequest uses it.
        grid = (GridView) findViewById(R.id.grid);

        HttpRequest request = new HttpRequest();
        request.setContext(this);
        request.setFragment(this);
        request.setUrl(Constants.SERVER_URL + "gallery");
        request.setRequestedfor(REQUEST_GALLERY);
        request.setIsloading(true);
        request.execute();
    }

    /**
     * The reply is a JSON array of image URLs.
     */
    @Override
    public void processRequest(String output, String requestFor) {
        final ArrayList<String> urls = new ArrayList<>();
        // A bad entry stops parsing there, and the URLs read before it are still shown. A reply
        // that is not a JSON array gives an empty grid rather than an error.
        try {
            JSONArray images = new JSONArray(output);
            for (int i = 0; i < images.length(); i++) {
                urls.add(images.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resource id 0 is never inflated, because getView builds each cell itself.
        grid.setAdapter(new ArrayAdapter<String>(this, 0, urls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused. Picasso drops the earlier load aimed at the same
                // ImageView, so a cell never ends up with a stale picture.
                ImageView image = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                image.setAdjustViewBounds(true);
                // The gallery icon shows until the download arrives.
                Picasso.with(getContext()).load(getItem(position))
                        .placeholder(android.R.drawable.ic_menu_gallery).into(image);
                return image;
            }
        });
    }

    /**
     * HttpRequest has already shown its alert; the screen stays as it is.
     */
    @Override
    public void processFailure(int error) {
    }
}
