/*
 * Static entry point over the native library loaded when the class initializes. A context is kept
 * in a static field and passed to every native call, so setInstance or Presto_Init must run first.
 * Presto_Init resolves the ABI-specific engine file path and starts ThreadProcess, which restores
 * the asset files and then calls Scan_Cheats to start ThreadScan. getNS and getS lock on the
 * class, restore the files if the engine file is missing, and only then call the native lookup.
 */
package com.pelvotec.Presto.SDK;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

public class Presto extends Application{
	
	/**
	 * Created when the class loads; getInstance only builds a new one if this field has been set
	 * to null.
	 */
	private static Presto presto = new Presto();
	
	static {
		// Runs on first use of the class; a missing library fails the class load with
		// UnsatisfiedLinkError.
		System.loadLibrary("ATG_L");
	}

	private static Context mContext;
	private static String sData = "";
	public static String SDK_version = "20200218_01";
	
	public static native String WorkThread(Context context, int _option);
	public static native String ReLogin(Context context, int _option);
	
	static native int StopWorkThread();
	static native int getNSRes(String pointres);
	static native String getSRes(String pointres);
	static native int AlertDetect(Context context, int _option);
	static native int isEmulator(Context context);
	static native int Engine_state(Context context);
	static boolean scanning = true;
	public static void AlertDetectResult(int result){
		Presto.AlertDetect(mContext, result);
	}
	public synchronized static int getNS(String pointRes) {
		// Resolved lazily, so mContext must already be set or the path lookup fails.
		if (EGdataPath == null) 
			EGdataPath = Utils.getCPUABI(mContext);
		File file = new File(EGdataPath);
		if (file.exists() == false) 
			Utils.RecoveryFiles(mContext);
		
		return Presto.getNSRes(pointRes);
	}
	
	public synchronized static String getS(String pointRes) { 
		if (EGdataPath == null) 
			EGdataPath = Utils.getCPUABI(mContext);
		File file = new File(EGdataPath);
		if (file.exists() == false) 
			Utils.RecoveryFiles(mContext);
		
		return getSRes(pointRes);		
	}
	
	
	public static String getsData(){
		try { 
			// A StackOverflowError from the native call is swallowed, and whatever setsData last
			// stored is returned either way.
			ReLogin(mContext,1);
		} catch (StackOverflowError e) { }
		return sData;
	}
	public static void setsData(String data){
		sData = data;
	}
	
	private static int checked_emul = 0;
	public static int getEmul(){
		return Presto.isEmulator(mContext);
	}
	public static void setEmul(int checked_flag){
		checked_emul = checked_flag;
	}
	public static int getEngine(){
		return Presto.Engine_state(mContext);
	}

	public static Presto getInstance(){
		if(presto == null)
			presto = new Presto();
		return presto;
	}
	
	public static void setInstance(Context context){
		// Only the first context is kept here, whereas Presto_Init replaces it every time.
		if(mContext ==null){
			mContext = context;
		}
	}
	public void StopScan(){
	    scanning = false;
		Presto.StopWorkThread();
		// Ends the whole process after the native work thread is stopped.
		System.exit(0);
	}
	static void Scan_Cheats(){

        ThreadScan mthread = new ThreadScan(mContext, 1);
        mthread.execute();

	}
	
	private static String EGdataPath;
	public void Presto_Init(Context context){
		mContext = context;
		scanning = true;
		if(EGdataPath == null)
        	EGdataPath = Utils.getCPUABI(mContext);
		Log.i("Presto","SDK_Ver = "+SDK_version);
		ThreadProcess mthread = new ThreadProcess(mContext, 0);
        mthread.execute();

	}
	
}
