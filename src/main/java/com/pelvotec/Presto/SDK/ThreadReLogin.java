/*
 * Background task that waits one second and then calls the native ReLogin with option 1, ignoring
 * any exception; it returns the result field, which is not assigned, so the result is null.
 */
package com.pelvotec.Presto.SDK;

import android.content.Context;
import android.os.AsyncTask;

public class ThreadReLogin extends AsyncTask<Integer, String, String> {

    private String result;
    private Context mContext;
    public static String ResultScan = "";

    public ThreadReLogin(Context context, int _option) {
        mContext = context;
    }

    @Override
    protected String doInBackground(Integer... arg0) {
        try {
            Thread.sleep(1000);
            Presto.ReLogin(mContext, 1);
        } catch(Exception e) {
        }
        return result;
    }

}
