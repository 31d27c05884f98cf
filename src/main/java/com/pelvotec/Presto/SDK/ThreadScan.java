/*
 * Background task that runs the native scan through Presto.WorkThread.
 */
package com.pelvotec.Presto.SDK;

import android.content.Context;
import android.os.AsyncTask;

public class ThreadScan extends AsyncTask<Integer, String, String> {

    private String result;
    private int option;
    private Context mContext;
    public static String ResultScan = "";

    public ThreadScan(Context context, int _option) {
        mContext = context;
        option = _option;
    }

    @Override
    protected String doInBackground(Integer... arg0) {
        // At most three tries: an empty result stops at once; a result starting with '*' restores
        // the engine files and tries again; any other result stops. The last result is returned.
        for(int i=0; i<3; i++) {
            result = Presto.WorkThread(mContext, 1);
            if(result.equals(""))
                break;
            if(result.charAt(0) == '*') {
                Utils.RecoveryFiles(mContext);
                continue;
            }
            break;
        }
        return result;
    }

}
