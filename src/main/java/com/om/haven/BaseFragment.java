/*
 * Activity base that HttpRequest calls back with a response body or failure code.
 */
package com.om.haven;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseFragment extends AppCompatActivity {

    public abstract void processRequest(final String output, final String requestFor);
    public abstract void processFailure(int error);

}
