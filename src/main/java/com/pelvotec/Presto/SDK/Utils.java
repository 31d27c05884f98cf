/*
 * Static helpers used by the SDK classes: restoring bundled engine assets into the app data
 * directory, choosing the engine path for the CPU ABI, PBE encryption, reading the app's version
 * name, listing the APK paths of installed apps and MD5 hashing. The two device checks at the end
 * return false.
 */
package com.pelvotec.Presto.SDK;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Utils {

    /**
     * Writes each of four assets into the parent of the files directory, overwriting any existing
     * copy. An IOException is printed and the loop moves on, so one missing asset does not stop
     * the others.
     */
    static void RecoveryFiles(Context _context){
        String assetsName[] = {"ATG_E.sec", "libData.so", "ATG_E_x86.sec","ATG_E_x64.sec"};

        String dataPath = _context.getFilesDir().getPath();
        dataPath = dataPath.substring(0,dataPath.lastIndexOf("/")+1);

        for(int i=0; i<assetsName.length; i++) {
            File out = new File(dataPath);
            File outfile = new File(out, assetsName[i]);

            AssetManager assetManager = _context.getResources().getAssets();

            try {
                InputStream is = assetManager.open(assetsName[i], AssetManager.ACCESS_BUFFER);
                // The buffer is sized from available(), and a single read call is used to fill it.
                long filesize = is.available();

                byte[] tempdata = new byte[(int) filesize];
                is.read(tempdata);
                is.close();
                // createNewFile does nothing if the file exists; the FileOutputStream then
                // truncates it before the write.
                outfile.createNewFile();
                FileOutputStream fo = new FileOutputStream(outfile);
                fo.write(tempdata);
                fo.close();
            } catch(IOException e) {
                System.out.println("Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Encrypts the EUC-KR bytes of data with PBEWithMD5AndDES, using the given salt (8 bytes for
     * this algorithm) and iteration count, and returns Base64 with DEFAULT flags, which adds line
     * breaks. If any step throws, the input text is returned unchanged.
     */
    static String encrypt_Text(String data, byte[] salt, String password, int iteration){
        String encryptedtext = null;
        byte[] enc = null;
        try{
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            PBEKeySpec pks = new PBEKeySpec(password.toCharArray());
            SecretKey sk = skf.generateSecret(pks);
            PBEParameterSpec pps = new PBEParameterSpec(salt, iteration);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE, sk, pps);
            enc = cipher.doFinal(data.getBytes("euc-kr"));
            encryptedtext = Base64.encodeToString(enc, Base64.DEFAULT);
        }catch(Exception e){
            e.printStackTrace();
            encryptedtext = data;
        }
        return encryptedtext;
    }

    /**
     * Returns null if the app's own package cannot be found.
     */
    static String getVersionName (Context _context) {
        try {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Builds a comma-joined list of APK paths for packages whose sourceDir starts with /data/app/,
     * with a trailing comma, e.g. "a.apk,b.apk,". If an exception occurs, it is logged and the
     * paths gathered so far are returned.
     */
    static String Applist(Context mContext){
        List<PackageInfo> appinfo;
        String appname = "";
        PackageInfo pi = null;
        try{
            appinfo = mContext.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < appinfo.size(); i++ ) {
                pi = appinfo.get(i);
                if( pi.applicationInfo.sourceDir.startsWith("/data/app/")){
                    appname+=pi.applicationInfo.sourceDir+",";
                }
            }
        }catch(Exception e){
            System.out.println("Applist_"+(pi != null && pi.applicationInfo != null ? pi.applicationInfo.sourceDir : null)+"_"+e.toString());
        }
        return appname;
    }

    /**
     * The ABI "x86" maps to ATG_E_x86.sec, "x86_64" to ATG_E_x64.sec and any other ABI to
     * ATG_E.sec. The file sits in the same parent directory that RecoveryFiles writes to.
     */
    static String getCPUABI(Context _context) {
        String osATG = "";
        if(Build.CPU_ABI.equals("x86")){
            osATG = "ATG_E_x86.sec";
        }else if(Build.CPU_ABI.equals("x86_64")){
            osATG = "ATG_E_x64.sec";
        }else{
            osATG = "ATG_E.sec";
        }
        String dataPath = _context.getFilesDir().getPath();
        dataPath = dataPath.substring(0,dataPath.lastIndexOf("/")+1)+osATG;
        return dataPath;
    }

    /**
     * Signum 1 keeps the BigInteger non-negative, and toString(16) gives lowercase hex of up to 32
     * digits. Returns null if MD5 is not available; the input is encoded with the default charset.
     */
    static String getMD5Hash(String s) {
        MessageDigest m = null;
        String hash = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            hash = new BigInteger(1, m.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Prints the device id, subscriber id and operator name, then returns false whatever they are.
     */
    public static boolean CheckAVD(Context mContext) {
        TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String NetworkOperatorName = mTelephonyMgr.getNetworkOperatorName();
        System.out.println(mTelephonyMgr.getDeviceId()+"/"+mTelephonyMgr.getSubscriberId()+"/"+NetworkOperatorName);
        return false;
    }

    public static boolean CheckMobizen(Context mContext) {
        return false;
    }
}
