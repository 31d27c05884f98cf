/*
 * Fetches one advertisement image from an ad server in the background and shows it in a
 * full-screen dialog. start() runs a one-shot ThreadAd task: onPreExecute records the cache
 * directory, doInBackground posts screen size, orientation, a hashed device id, package name and
 * country to the server, parses the JSON reply and downloads the image into the cache unless a
 * file with the same versioned name is already there. onPostExecute then builds the dialog from
 * the cached file. Tapping the image opens a redirect URL, and the "X" button or end() dismisses
 * the dialog.
 */
package com.pelvotec.Presto.SDK;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ad {

    Context mContext = null;
    /**
     * Shared by every Ad instance; it holds the dialog most recently shown by any task and is
     * written in onPostExecute.
     */
    static Dialog dialog = null;

    /**
     * Its fields are written by ConnectToServer on the background thread and read by onPostExecute
     * on the UI thread after doInBackground returns, so the two share state only through that
     * hand-off.
     */
    private class ThreadAd extends AsyncTask<Integer, String, String> {

        private int count = 0;
        private Context mContext;
        private Dialog dialog;
        private String cachePath = "";
        /**
         * Filled, with adversting_name, from the last element of the server's JSON array and sent
         * again, URI-encoded, in the click-through URL.
         */
        private String user_id = null;
        private String adversting_name = null;
        private String saved_file_name = null; // 파일유효성 검사를 위해 얻어온 파일이름, 버전 등으로 조합된
        // 이름.

        public ThreadAd(Context context, int _option) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before doInBackground starts, so ConnectToServer,
            // DownloadFile's cleanup and onPostExecute all resolve files against the same
            // directory.
            cachePath = mContext.getCacheDir().getPath();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {

            // With count starting at 0 and the bound 1, the body runs once: a true result breaks
            // out, and a false one sleeps 5 seconds before finally bumps count to 1 and the loop
            // ends.
            while ( count < 1) {
                try{
                    if ( ConnectToServer() ) break;
                    Thread.sleep(5000);
                }catch(Exception e){
                }finally{
                    count++;	
            	}
            }
            return null;
        }

        @Override
        protected void onPostExecute(String Data) {
            // 광고가 없거나 이미지를 받지 못한 경우
            if (saved_file_name == null || !new File(cachePath, saved_file_name).isFile()) return;

            // RelativeLayout
            RelativeLayout rl = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.setLayoutParams(params);

            // Button top
            Button topButton = new Button(mContext);
            // Id 1 lets other views be placed relative to this button with RelativeLayout rules.
            topButton.setId(1);
            topButton.setText("X");
            topButton.setTextSize(20);
            topButton.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams topButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topButton.setLayoutParams(topButtonParams);

            // Button middle
            Button middleButton = new Button(mContext);
            middleButton.setId(2);
            middleButton.setText("중간 버튼 입니다");
            RelativeLayout.LayoutParams middleButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            middleButtonParams.addRule(RelativeLayout.BELOW, 1);
            middleButton.setLayoutParams(middleButtonParams);

            // 컨텐츠 이미지 뷰
            ImageView iv = new ImageView(mContext);

            // Decodes the same cache file that ConnectToServer found or downloaded; FIT_XY then
            // stretches it to the view's bounds without keeping its aspect ratio.
            Bitmap bmImg = BitmapFactory.decodeFile(cachePath + "/" + saved_file_name);
            iv.setImageBitmap(bmImg);
            iv.setScaleType(ImageView.ScaleType.FIT_XY); 
            iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("Presto", "ImageView Clicked");
					// The device hash is rebuilt here the same way as in ConnectToServer, so the
					// redirect carries the same uuid the ad request sent.
					String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					  String uuid = Utils.getMD5Hash(android_id +"_"+ Build.FINGERPRINT);
					  String packageName = mContext.getPackageName();
					  String country = Locale.getDefault().getCountry();
					  String address = "http://" + System.getProperty("presto.ad.server", "192.168.0.6:8888") + "/ADRedirectController";
					  // Only user_id and adversting_name go through Uri.encode; uuid, package name
					  // and country are appended as they are.
					  String postData = "?user_id="+Uri.encode(user_id)+"&adversting_name="+Uri.encode(adversting_name)+"&uuid="+uuid+"&package_name="+packageName+"&os=0&country="+country; 
					  // ACTION_VIEW with an http Uri hands the URL to whatever activity handles
					  // web links.
					  mContext.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(address+postData) ) );
				}
            });

            // The image is added before the button, and neither has position rules, so the button
            // draws on top of the image at its top-left corner.
            rl.addView(iv);
            rl.addView(topButton);

            // This assigns ThreadAd's own dialog field, which shadows the static Ad.dialog; the
            // next line copies it out.
            dialog = new Dialog(mContext);
            // end()에서 닫을 수 있도록 공유
            Ad.dialog = dialog;
            // Must come before setContentView, or Android throws when the window feature is
            // requested.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rl);
            // Makes the dialog window fill the screen instead of wrapping its content.
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            dialog.show();

            topButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismisses this task's dialog, the same object end() reaches through
                    // Ad.dialog.
                    dialog.dismiss();
                }
            });

        }

        /**
         * Returns false only when the saved name fails the directory check or the download fails.
         * A caught MalformedURLException, FileNotFoundException, IOException or JSONException
         * still returns true, as does a reply with no ad_url; onPostExecute then finds no cached
         * file and shows nothing.
         */
        private boolean ConnectToServer() {
            try {
                // 화면정보 수집
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

                String ad_url = null;
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                int densityDpi = metrics.densityDpi;
                int orientation = mContext.getResources().getConfiguration().orientation;
                String strOrient="";

                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    strOrient = "LANDSCAPE";
                else
                    strOrient = "PORTRAIT";


                String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // MD5 of ANDROID_ID and the build fingerprint joined by "_" gives a per-device
                // value, so this request carries the hash rather than the raw id.
                String uuid = Utils.getMD5Hash(android_id +"_"+ Build.FINGERPRINT);
                String packageName = mContext.getPackageName();
                String country = Locale.getDefault().getCountry();


                String img_version = "" ;// 서버로 부터 읽어온 Version
                // A form-style body; the values are concatenated without URL encoding.
                String sendData = "width="+width+"&height="+height+"&densityDpi="+densityDpi+"&orientation="+strOrient+"&uuid="+uuid+"&package_name="+packageName+"&os=0&country="+country; 
                Log.i("Presto", "sendData = " + sendData);

                //서버로 부터 광고 정보를 읽어온다. 
                String data = "";
                data = ReceiveAdInfo(sendData);
                Log.i("Presto", "ReceiveAdInfo = " + data);

                JSONArray jarray = new JSONArray(data);

                // Each element overwrites the four fields, so only the last element's ad is used;
                // an empty array leaves ad_url null and skips the download.
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jObject = jarray.getJSONObject(i);
                    user_id = jObject.getString("user_id");
                    adversting_name = jObject.getString("adversting_name");
                    ad_url = jObject.getString("ad_url");
                    img_version = jObject.getString("img_version");
                }

                if(ad_url != null && !ad_url.isEmpty()){
                    //url 확장자 체크
                    String file_name = ad_url.substring(ad_url.lastIndexOf("/")+1); 
                    // lastIndexOf returns -1 when the name has no dot, and substring(-1) then
                    // throws StringIndexOutOfBoundsException, which ends the attempt in
                    // doInBackground's catch.
                    String File_extension = file_name.substring(file_name.lastIndexOf(".") );
                    Log.i("Presto", "file extension = " + File_extension);
                    Log.i("Presto", "file name = " + file_name);

                    //이미지 파일 유효성 검사와 다운로드
                    saved_file_name = user_id +"_" + file_name.substring(0,file_name.lastIndexOf(".")) + "_" + img_version + File_extension ;
                    File cache_Path = new File(cachePath);

                    // Rejects names that resolve outside the cache directory, such as one built
                    // from a user_id containing "../"; clearing saved_file_name makes
                    // onPostExecute show nothing.
                    if (!isInsideDir(cache_Path, saved_file_name)) {
                        Log.i("Presto", "invalid file name = " + saved_file_name);
                        saved_file_name = null;
                        return false;
                    }

                    // An exact-name hit reuses the cached image; otherwise it is downloaded under
                    // saved_file_name.
                    if (!searchAllFile(cache_Path)) {
                        if(!DownloadFile(ad_url, "")){
                            Log.i("Presto", "DownloadFile = false");
                            return false;
                        }	
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Canonical paths resolve ".." and symlinks before comparing. Appending the separator
         * stops a sibling such as "cache2" from matching the base "cache", and makes a name that
         * resolves to the directory itself fail.
         */
        private boolean isInsideDir(File dir, String name) throws IOException {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }

        /**
         * The file name argument is appended to addr; ConnectToServer passes "", so the request
         * goes to ad_url as is. The output name comes from saved_file_name, which must already be
         * set.
         */
        private boolean DownloadFile(String addr, String fileName) throws MalformedURLException, FileNotFoundException, IOException{
            HttpURLConnection connection = null;
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            URL url = null;
            long filesize = 0;
            try{
                url = new URL(addr + fileName);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(2000);		
                connection.setReadTimeout(2000);
                connection.setDoOutput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Connection", "close");
                // getContentLength sends the request and reads the headers; it gives -1 when the
                // server sends no length, and the method then returns false before any file is
                // created.
                filesize = connection.getContentLength();

                Log.i("Presto", "DownLoad filesize = " + filesize);

                if (filesize < 0) return false;

                // /data/data/패키지명/cache 안에 파일 생성
                File dataPath = mContext.getCacheDir();
                Log.i("Presto", "cachedir = " + dataPath);
                fileOutput = new FileOutputStream (new File(dataPath + "/" + saved_file_name));

                inputStream = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int len1 = 0;
                while ((len1 = inputStream.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, len1);
                    fileOutput.flush();
                }
                Log.i("Presto", "DownLoad Success_" + fileName);
                return true;

            }catch(Exception e){
                // Deleting the partial file keeps searchAllFile from treating a truncated image as
                // cached on a later run.
                new File(mContext.getCacheDir(), saved_file_name).delete(); // 받다 만 파일은 캐시로 남기지 않는다.
                return false;
            }finally {
                //통신 연결 해제
                if (connection  != null){
                    connection.disconnect();
                    connection =  null;
                }

                // Stream 해제
                if ( fileOutput != null ){
                    // close() here can throw IOException, which then leaves the method instead of
                    // its return value.
                    fileOutput.close();
                    fileOutput = null;
                }
                if ( inputStream != null ){
                    inputStream.close();
                    inputStream = null;
                }
            }
        }

        /**
         * Returns the reply body, or null when the server sends no Content-Length or any exception
         * occurs while connecting, writing or reading.
         */
        private String ReceiveAdInfo(String sendData) throws MalformedURLException, FileNotFoundException, IOException{
            HttpURLConnection connection = null;
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            URL url = null;
            long filesize = 0;
            String returnValue = "";

            try{
                url = new URL("http://" + System.getProperty("presto.ad.server", "192.168.0.6:8888")+ "/" + "ADController");

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(2000);		// 연결타임아웃 2초 설정.
                connection.setReadTimeout(2000);		// 읽기타임아웃 2초 설정.
                connection.setDoOutput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Connection", "close");


                outputStream = connection.getOutputStream();

                // The body is sent as EUC-KR bytes.
                outputStream.write(sendData.getBytes("euc-kr"));
                outputStream.flush();
                outputStream.close();

                filesize = connection.getContentLength();						

                if (filesize < 0) return null;

                // Pre-sized to the advertised length; ByteArrayBuffer grows if more bytes arrive.
                ByteArrayBuffer mReadBuffer = new ByteArrayBuffer((int)filesize);

                inputStream = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int len1 = 0;
                while ((len1 = inputStream.read(buffer)) != -1) 
                {
                    mReadBuffer.append(buffer, 0, len1); // 읽은 바이트 만큼 전달
                }

                // buffer의 byte==> 문자열
                returnValue = new String(mReadBuffer.buffer());
                return returnValue;

            }catch(Exception e){
                return null;
            }finally {
                //통신 연결 해제
                if (connection  != null){
                    connection.disconnect();
                    connection =  null;
                }

                // Stream 해제
                if ( fileOutput != null ){
                    fileOutput.close();
                    fileOutput = null;
                }
                if ( inputStream != null ){
                    inputStream.close();
                    inputStream = null;
                }
            }

        }

        /**
         * Copies srcFile to desFile 1 KB at a time; any failure is printed, and both streams are
         * closed in finally if they were opened.
         */
        private void CopyFile(String srcFile, String desFile) {
            File inFile = new File(srcFile);
            File outFile = new File(desFile);

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(inFile);
                out = new FileOutputStream(outFile);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns false when the directory is missing or unreadable, since listFiles then gives
         * null, and true on the first entry whose name equals saved_file_name.
         */
        public boolean searchAllFile(File fileList) {

            //모든 리스트 조사
            File files[] = fileList.listFiles();

            //파일이 존재하지 않는 경우
            if (files ==null) return false;

            for (File file : files ) {
                //다운로드하려고 하는 파일이름과 같은 이름의 파일이 이미 존재하는 경우
                if ( file.getName().equals(saved_file_name)) {
                    Log.i("Presto", "File exists. " + file.getName());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only stores the context; nothing is fetched until start().
     */
    public Ad(Context context) {
        mContext = context;
    }

    public void start() {
        // A new task is created on each call because an AsyncTask instance executes only once;
        // execute is meant to be called from the UI thread.
        new ThreadAd(mContext, 0).execute();
    }

    public void end() {
        // Dismisses whichever dialog was shown last by any Ad instance; does nothing before the
        // first one is shown.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
