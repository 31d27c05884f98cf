/*
 * Background task run by Presto_Init. onPreExecute works out the app data directory;
 * doInBackground copies the bundled engine files into it; onPostExecute then starts the scan, so
 * scanning begins only after the files are in place. The class also holds an update routine: it
 * fetches a version listing from a mirror, compares the CRC for each file with the CRC32 of the
 * local copy, downloads any file that differs into the cache dir, copies it over the local one and
 * deletes the temporary copy. The CRC strings and the data path are static, so they are shared by
 * all instances.
 */
package com.pelvotec.Presto.SDK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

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

public class ThreadProcess extends AsyncTask<Integer, String, String> {

    public static String ResultScan = "";
    private Context mContext;
    /**
     * Index 0 is the version listing; indexes 1 to 3 are the engine, data and x86 engine files, in
     * the order Update expects their lines in the listing.
     */
    private static String[] downFiles = {"version.ini","ATG_E.sec","libData.so","ATG_E_x86.sec"};
    /**
     * Index into address that selects the mirror; 0 picks the first entry.
     */
    private static int count = 0;
    /**
     * Parent of the files directory with a trailing slash, set in onPreExecute and used as the
     * prefix for every local file path.
     */
    private static String dataPath = "";

    /**
     * Hex CRCs parsed from the listing; an empty string means that file's line was not found.
     */
    private static String engineCrc = "";
    private static String dbCrc = "";
    private static String enginex86Crc = "";

    /**
     * The option argument is not stored.
     */
    public ThreadProcess(Context context, int _option) {
        mContext = context;
    }

    private String[] address = {"http://restapi.fs.ncloud.com/presto-update1/","http://sdk-vendor.example/files/","http://s3-ap-northeast-1.amazonaws.com/presto-update1/files/"};

    protected void onPreExecute() {
        dataPath = mContext.getFilesDir().getPath();
        // Keeps everything up to and including the last slash, e.g. "/data/user/0/pkg/files"
        // becomes "/data/user/0/pkg/".
        dataPath = dataPath.substring(0, dataPath.lastIndexOf("/") + 1);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... arg0) {
        // Runs off the UI thread and rewrites the local engine files from the assets on every run.
        Utils.RecoveryFiles(mContext);
        return null;
    }

    @Override
    protected void onPostExecute(String scanResult) {
        // Runs on the UI thread after the restore has finished, which orders the scan after the
        // files exist.
        Presto.Scan_Cheats();
    }

    private boolean Update(){
        try {
            //버전확인
                String fileInfo = CheckFile(address[count], downFiles[0]);
                if(fileInfo!= null){
                    String[] enginefileInfo = fileInfo.split("\r\n");
                    if(enginefileInfo[0] != null){
                        if(enginefileInfo[0].contains(downFiles[1])){
                            engineCrc = enginefileInfo[0].substring(enginefileInfo[0].indexOf(",")+1).trim();
                        }
                    }
                    if(enginefileInfo[1] != null){
                        if(enginefileInfo[1].contains(downFiles[2])){
                            dbCrc = enginefileInfo[1].substring(enginefileInfo[1].indexOf(",")+1).trim();
                        }
                    }
                    if(enginefileInfo[2] != null){
                        if(enginefileInfo[2].contains(downFiles[3])){
                            enginex86Crc =enginefileInfo[2].substring(enginefileInfo[2].indexOf(",")+1).trim();
                        }
                    }
                }
                // If any of the three CRCs is missing, no download is attempted.
                if(engineCrc.equals("")||dbCrc.equals("")||enginex86Crc.equals("")){
                    return false;
                }
                File engineFile = new File(dataPath+downFiles[1]);
                File dbFile = new File(dataPath+downFiles[2]);
                File enginex86File = new File(dataPath+downFiles[3]);
                String e_crc = "";
                String d_crc = "";
                String e_x86_crc = "";
                if(engineFile.exists() ==true)
                    e_crc = Long.toHexString(Utils_CRC32.crc32file(dataPath+downFiles[1])).trim();
                if(dbFile.exists() ==true)
                    d_crc = Long.toHexString(Utils_CRC32.crc32file(dataPath+downFiles[2])).trim();
                if(enginex86File.exists() ==true)
                    e_x86_crc = Long.toHexString(Utils_CRC32.crc32file(dataPath+downFiles[3])).trim();

                // On a mismatch the file is downloaded into the cache dir, copied to dataPath and
                // the temporary file is deleted; a failed download stops the update with false.
                if(!engineCrc.equals(e_crc)){
                    if(DownloadFile(address[count], downFiles[1])==true){
                        CopyFile(mContext.getCacheDir().getPath()+"/" + downFiles[1], dataPath+downFiles[1]);
                        File f = new File(mContext.getCacheDir().getPath()+"/" + downFiles[1]);
                        f.delete();
                    }else{
                        return false;
                    }
                }
                if(!dbCrc.equals(d_crc)){
                    if(DownloadFile(address[count], downFiles[2])==true){
                        CopyFile(mContext.getCacheDir().getPath()+"/" + downFiles[2], dataPath+downFiles[2]);
                        File f = new File(mContext.getCacheDir().getPath() +"/" + downFiles[2]);
                        f.delete();
                    }else{
                        return false;
                    }
                }
                // The x86 engine is fetched only when its CRC differs and the device ABI is
                // exactly "x86"; that path returns true at once.
                if(enginex86Crc.equals(e_x86_crc)){

                }else if(Build.CPU_ABI.equals("x86")){
                    if(DownloadFile(address[count], downFiles[3])==true){
                        CopyFile(mContext.getCacheDir().getPath()+"/"+downFiles[3], dataPath+downFiles[3]);
                        File f = new File(mContext.getCacheDir().getPath()+"/"+downFiles[3]);
                        f.delete();
                    }else{
                        return false;
                    }
                    return true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return true;
    }
    /**
     * Returns the whole response body as a string, or null on any failure while connecting or
     * reading. Each chunk is decoded separately with the default charset, and both timeouts are 3
     * seconds.
     */
    private String CheckFile(String addr, String fileName) throws MalformedURLException, FileNotFoundException, IOException{
        HttpURLConnection c = null;
        InputStream in = null;
        URL u = null;
        StringBuilder fileInfo = new StringBuilder();
        try {
            u = new URL(addr+fileName);

            c = (HttpURLConnection)u.openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setInstanceFollowRedirects(true);   // 리다이렉션 값을 True 로 맞춰둔다.
            c.setRequestProperty("Connection", "close");
            in = c.getInputStream();
            byte[] buffer = new byte[8192];
            int len1 = 0;
            while( (len1 = in.read(buffer)) != -1){
                fileInfo.append(new String(buffer, 0, len1));
            }
        }catch(Exception e){
            return null;
        } finally{
            // The connection is closed before the stream; an IOException from close is not caught
            // here and goes to the caller, which is why the method declares it.
            if (c != null) {
                c.disconnect();
                c = null;
            }
            if (in != null) {
                in.close();
                in = null;
            }
        }

        return fileInfo.toString();
    }
    /**
     * Streams the remote file into the cache dir under the same name and returns true when the
     * stream ends, or false on any exception during the transfer. Both timeouts are 2 seconds.
     */
    private boolean DownloadFile(String addr, String fileName) throws MalformedURLException, FileNotFoundException, IOException{
        HttpURLConnection c = null;
        FileOutputStream f = null;
        InputStream in = null;
        URL u = null;
        long filesize = 0;
        try {
            u = new URL(addr+fileName);

            c = (HttpURLConnection)u.openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.setInstanceFollowRedirects(true);   // 리다이렉션 값을 True 로 맞춰둔다.
            c.setRequestProperty("Connection", "close");
            filesize = c.getContentLength();

            File dataPath = mContext.getCacheDir();
            f = new FileOutputStream(new File(dataPath+"/"+fileName));


            in = c.getInputStream();
            byte[] buffer = new byte[8192];
            int len1 = 0;
            while( (len1 = in.read(buffer)) != -1){
                f.write(buffer, 0, len1);
                // Each chunk is flushed as soon as it is written.
                f.flush();
            }
        }catch(Exception e){
            return false;
        } finally{
            if (c != null) {
                c.disconnect();
                c = null;
            }
            if (f != null) {
                f.close();
                f = null;
            }
            if (in != null) {
                in.close();
                in = null;
            }
        }

        return true;
    }

    /**
     * Copies bytes in 1 KB chunks; failures are only printed, so the caller cannot tell whether
     * the copy succeeded.
     */
    private void CopyFile(String srcFile, String desFile)
    {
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
        } finally{
            try {
                if(in != null)
                    in.close();
                if(out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }
}
