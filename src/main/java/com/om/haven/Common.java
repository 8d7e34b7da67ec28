/*
 * Static helpers for activities: an alert titled with the app name, one shared indeterminate
 * loading dialog, and error-level logging.
 */
package com.om.haven;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class Common extends AppCompatActivity {

    public static void showalert(String message, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Holds at most one dialog at a time; startProgressDialog dismisses any earlier one first, so
     * overlapping requests share it and the first stop closes it.
     */
    private static ProgressDialog progressDialog;

    public static void startProgressDialog(Context context) {
        stopProgressDialog();
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true);
    }

    /**
     * Safe to call when no dialog is showing.
     */
    public static void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void myLog(String name, String value) {
        Log.e(name, value);
    }
}
