/*
 * Sends one crash report to a server as a JSON POST, in the background. The constructor stores the
 * context, a screenshot string, a log list and a map of system values. doInBackground ignores its
 * arguments and calls request with the stored list. request fills the JSON from fixed map keys,
 * the app's package name and version, a hashed device id, the first two log entries and the
 * screenshot, then writes the body and reads the response code. Every checked failure is printed
 * and swallowed, and the connection is disconnected on every path.
 */
package com.pelvotec.Presto.SDK;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashSendLog extends AsyncTask<String, ArrayList<String>, Void>{
	
	/**
	 * A null capture leaves this empty string in place, so the Screenshot field is still sent as
	 * text.
	 */
	private String mCapture = "";
	private Context mContext;
	/**
	 * Read only by fixed keys in request; a key that is absent gives a null value for its JSON
	 * field.
	 */
	private HashMap<String, String> mSystemInfo;
	/**
	 * Must hold at least two entries: index 0 is sent as Log and index 1 as Exception.
	 */
	private ArrayList<String> mlog; 
	
	public CrashSendLog(Context context, String capture, ArrayList<String> log, HashMap<String, String> systeminfo){
		mContext = context;
		if(capture != null){
		mCapture=capture;
		}
		mlog = log;
		mSystemInfo = systeminfo;
	}
	public void request(ArrayList<String> log) { 
		//서버로 로그 전송
		HttpURLConnection conn = null;
		OutputStream os = null;
		
		try {
			// The system property presto.crash.url overrides the built-in default address.
			URL url = new URL(System.getProperty("presto.crash.url", "http://sdk-vendor.example/Crashlytics")); //서버주소
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST"); 
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/json"); 
			conn.setRequestProperty("Cache-Control", "no-cache");
			// Needed so getOutputStream accepts a request body for the POST.
			conn.setDoOutput(true);
		
			JSONObject job = new JSONObject();
			// Looks up the app's own package; if the lookup fails, the NameNotFoundException catch
			// below ends the call and nothing is sent.
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);  
			// 추가 데이터
			job.put("Network", mSystemInfo.get("network"));
			job.put("NetworkState", mSystemInfo.get("network_state"));
			job.put("NativeHeapAllocatedSize", mSystemInfo.get("nativeHeapAllocatedSize"));
			job.put("NativeHeapFreeSize", mSystemInfo.get("nativeHeapFreeSize"));
			job.put("Phone_brand", mSystemInfo.get("phone_brand"));
			job.put("Phone_model", mSystemInfo.get("phone_model"));
			job.put("Phone_version", mSystemInfo.get("phone_version"));
			job.put("API_Level", mSystemInfo.get("api_level"));
			job.put("Country", mSystemInfo.get("country"));
			job.put("Cpu", mSystemInfo.get("cpu"));
			job.put("Screendirection", mSystemInfo.get("screendirection"));
			// 패키지 정보
			job.put("PackageName", mContext.getPackageName());
			// The int version code becomes text by concatenation, so 12 is sent as "12".
			job.put("Package_version_code", info.versionCode+"");
			job.put("Package_version", info.versionName);
			// 기기정보로 UUID 저장
			job.put("UUID", getUUID());
			job.put("Log", log.get(0));
			job.put("Screenshot", mCapture);
			job.put("Exception", log.get(1));
			
			job.put("SdcardTotalSize",mSystemInfo.get("sdTotal") );
			job.put("SdcardUseSize",mSystemInfo.get("sdUse") );
			job.put("Battery", mSystemInfo.get("battery"));
			
			os = conn.getOutputStream();
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			os.write(job.toString().getBytes());
			os.flush();
			os.close( );
	
			// Reading the response code makes the request complete and waits for the reply; the
			// code itself is discarded.
			conn.getResponseCode( );
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if ( conn != null ) {
				conn.disconnect( );
			}
		}
	}
	
	/**
	 * Returns the MD5 hex of ANDROID_ID + "_" + Build.FINGERPRINT, so the id stays the same on one
	 * device until its build fingerprint changes.
	 */
	public String getUUID(){
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return Utils.getMD5Hash(android_id + "_" + Build.FINGERPRINT);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Void doInBackground(String... log) {
		request(mlog);
		return null;
	}
  
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
