/*
 * Installs a process-wide uncaught-exception handler that, before the app dies, gathers a crash
 * report and hands it to CrashSendLog. The report combines a Base64 PNG screenshot of the activity
 * window scaled to at most 600 px, the printed exception chain with a short summary of message,
 * file, line and method, and a map of device facts: storage, battery, native heap, network, build,
 * country, CPU ABI and orientation. The handler waits for the send task to finish and then passes
 * the exception to the handler that was installed before.
 */
package com.pelvotec.Presto.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
public class CrashLogging {

	// Static so the static takeScreenshot can reach it; each new CrashLogging replaces it. A
	// screenshot is only taken when it is an Activity.
	private static Context mContext;
	private Thread.UncaughtExceptionHandler androidDefaultUEH;

	public CrashLogging(Context context) {
		mContext = context;

		// 시스템 기본 예외처리를 사용하기 위해서는 백업이 필요함.
		this.androidDefaultUEH = Thread
				.getDefaultUncaughtExceptionHandler();
		// The handler field's initializer runs before the constructor body, so this.handler is
		// already set here.
		Thread.setDefaultUncaughtExceptionHandler(this.handler);
	}

	// Handle the thread's uncaught exception
	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

		// Runs on the crashing thread. get() blocks until the send task completes, so the report
		// goes out before the saved handler runs; a failure while sending is only printed.
		public void uncaughtException(Thread t, Throwable e) {

			HashMap<String, String> systemInfo = getSystemInfo(mContext);
			try { // 전송이 끝난 뒤에 시스템 예외처리로 넘긴다.
				new CrashSendLog(mContext, takeScreenshot(),
						getCrashStackTrace(e), systemInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			androidDefaultUEH.uncaughtException(t, e); // 시스템 Default 예외처리
		}

		private HashMap<String, String> getSystemInfo(Context mContext) {
			HashMap<String, String> info = new HashMap<String, String>();
			String cpu = "";
			long nativeHeapAllocatedSize = getNativeHeapAllocatedSize();
			long nativeHeapFreeSize = getNativeHeapFreeSize();
			int screen = mContext.getResources().getConfiguration().orientation;// 1.세로
																				// 2.가로
			long sdcardAvailSize = getAvailableMemorySize();
			long sdcardTotalSize = getTotalMemorySize();
			int battery = getBatteryPercentage(mContext);
			int[] netinfo = getNetworkInfo();

			// Starts as "ABI|ABI2", then becomes CPU_ABI if non-empty, else CPU_ABI2 if non-empty;
			// the combined form survives only when both are empty.
			cpu = Build.CPU_ABI + "|" + Build.CPU_ABI2;
			if (!TextUtils.isEmpty(Build.CPU_ABI)) {
				cpu = Build.CPU_ABI;

			} else if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
				cpu = Build.CPU_ABI2;
			}

			// Codes from getNetworkInfo: 99 means no active network could be read.
			info.put("network", netinfo[0] + "");
			info.put("network_state", netinfo[1] + "");
			info.put("nativeHeapAllocatedSize", nativeHeapAllocatedSize + "");
			info.put("nativeHeapFreeSize", nativeHeapFreeSize + "");
			info.put("phone_brand", Build.BRAND);
			info.put("phone_model", Build.MODEL);
			info.put("phone_version", Build.VERSION.RELEASE);
			info.put("api_level", Build.VERSION.SDK_INT + "");
			info.put("country", Locale.getDefault().getCountry());
			info.put("cpu", cpu);
			info.put("screendirection", screen + "");
			// Both sizes are bytes of the data partition from Environment.getDataDirectory(), not
			// an SD card.
			info.put("sdUse", sdcardAvailSize + "");
			info.put("sdTotal", sdcardTotalSize + "");
			info.put("battery", battery + "");

			return info;
		}
	};

	// Scales the longer side down to maxResolution and keeps the aspect ratio; a square takes the
	// else branch. Example: 1200x800 with 600 gives rate 0.5 and 600x400; 720x1280 gives rate
	// 0.46875 and 337x600.
	private static Bitmap resizeBitmapImage(Bitmap source, int maxResolution) {
		int width = source.getWidth();
		int height = source.getHeight();
		int newWidth = width;
		int newHeight = height;
		float rate = 0.0f;
		if (width > height) {
			if (maxResolution < width) {
				rate = maxResolution / (float) width;
				newHeight = (int) (height * rate);
				newWidth = maxResolution;
			}
		} else {
			if (maxResolution < height) {
				rate = maxResolution / (float) height;
				newWidth = (int) (width * rate);
				newHeight = maxResolution;
			}
		}
		// Runs even when no scaling was needed, returning a bitmap of the same size.
		return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
	}

	private static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap resizebitmap = resizeBitmapImage(bitmap, 600);
		resizebitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteFormat = stream.toByteArray();
		// NO_WRAP yields a single line with no newline characters.
		String imgString = Base64.encodeToString(byteFormat, Base64.NO_WRAP);
		return imgString;
	}

	private static String takeScreenshot() {
		String encodedImageData = null;
		try {
			// A non-Activity context throws ClassCastException here, which the Throwable catch
			// turns into a null result.
			View rootView = ((Activity) mContext).getWindow().getDecorView()
					.getRootView();
			rootView.setDrawingCacheEnabled(true);

			if (!rootView.isShown()) {
				return null;
			}
			// The bitmap is copied before the drawing cache is disabled.
			Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
			rootView.setDrawingCacheEnabled(false);
			encodedImageData = getEncoded64ImageStringFromBitmap(bitmap);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return encodedImageData;
	}

	// Index 0 ends up holding the printed trace of the whole cause chain; for the top exception,
	// index 1 is "class: message" and the next three entries are file name, line number and method
	// name of one chosen frame.
	private ArrayList<String> getCrashStackTrace(Throwable th) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ArrayList<String> crashInfo = new ArrayList<String>();
		crashInfo.add("");
		int i = 0;
		boolean isActivity = false;
		while (th != null) {
			StackTraceElement[] stackTraceElement = th.getStackTrace();
			String errorMessage = th.getClass().getName() + ": "
					+ th.getMessage();
			// For a cause, the list already has more than two entries, so its message is written
			// with set at i+1. Example: after the top exception the list is [trace, msg, file,
			// line, method] with i=3, so the cause's message is written at index 4.
			if (crashInfo.size() > 2 && crashInfo.get(1) != null) {
				crashInfo.set(i + 1, errorMessage);
			} else {
				crashInfo.add(i + 1, errorMessage);
			}

			for (int j = 0; j < stackTraceElement.length; j++) {
				// Picks the first frame whose class name contains "Activity" but not
				// "android.app.Activity".
				if (stackTraceElement[j].getClassName().contains("Activity")
						&& !stackTraceElement[j].getClassName().contains(
								"android.app.Activity")) {
					crashInfo.add(stackTraceElement[j].getFileName());
					crashInfo.add(stackTraceElement[j].getLineNumber() + "");
					crashInfo.add(stackTraceElement[j].getMethodName());
					i += 3;
					isActivity = true;
					break;
				}
			}

			// isActivity is never reset, so once an Activity frame is found, later causes get no
			// top-frame entry; a trace with a single frame gets none either.
			if (!isActivity && stackTraceElement.length > 1) {
				crashInfo.add(stackTraceElement[0].getFileName());
				crashInfo.add(stackTraceElement[0].getLineNumber() + "");
				crashInfo.add(stackTraceElement[0].getMethodName());
				i += 3;
			}
			th.printStackTrace(printWriter);
			th = th.getCause();

		}
		printWriter.close();

		// Replaces the empty placeholder added at the start.
		crashInfo.set(0, result.toString());

		return crashInfo;
	}

	public long getAvailableMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs state = new StatFs(path.getPath());
		long blockSize = state.getBlockSize();
		long availableBlocks = state.getAvailableBlocks();
		// Both block counts are widened to long before multiplying, so large partitions don't
		// overflow int.
		return availableBlocks * blockSize;
	}

	public long getTotalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs state = new StatFs(path.getPath());
		long blockSize = state.getBlockSize();
		long totalBlocks = state.getBlockCount();
		return totalBlocks * blockSize;
	}

	public int getBatteryPercentage(Context context) {
		int battery = 0;
		try {
			// Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
			// battery intent without keeping a registration; a null intent makes getIntExtra
			// throw, and the method returns 0.
			Intent batteryStatus = context
					.registerReceiver(
							null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Example: level 45 and scale 100 give 0.45 and 45.
			float batteryPct = level / (float) scale;
			battery = (int) (batteryPct * 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return battery;

	}

	// Returns 0 when the native heap query throws.
	private Long getNativeHeapAllocatedSize() {
		Long allocateHeap = 0L;
		try {
			allocateHeap = android.os.Debug.getNativeHeapAllocatedSize();
		} catch (Exception e) {
			Log.e("CrashLogging", "GetNativeHeapAllocatedSize Fail");
		}
		return allocateHeap;

	}

	private Long getNativeHeapFreeSize() {
		Long freeHeap = 0L;
		try {
			freeHeap = android.os.Debug.getNativeHeapFreeSize();
		} catch (Exception e) {
			Log.e("CrashLogging", "GetNativeHeapFreeSize Fail");
		}
		return freeHeap;
	}

	private int[] getNetworkInfo() {
		// 99 in both slots stays when there is no active network, because getActiveNetworkInfo
		// then returns null and the next call throws.
		int result[] = { 99, 99 };
		int net = 99;
		int rs_state = 0;
		try {
			ConnectivityManager manager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = manager.getActiveNetworkInfo();
			// 0 when the type name is "WIFI", 1 for any other type.
			net = network.getTypeName().equals("WIFI") ? 0 : 1;

			// Each true check sets one bit: 1 available, 2 connected, 4 connected or connecting, 8
			// failover, 16 roaming. Example: a connected Wi-Fi network gives {0, 7}.
			if (network.isAvailable())
				rs_state = rs_state | 1;
			if (network.isConnected())
				rs_state = rs_state | 2;
			if (network.isConnectedOrConnecting())
				rs_state = rs_state | 4;
			if (network.isFailover())
				rs_state = rs_state | 8;
			if (network.isRoaming())
				rs_state = rs_state | 16;

			result[0] = net;
			result[1] = rs_state;

		} catch (Exception e) {
			Log.e("CrashLogging", "GetNetworkInfo Fail");
		}

		return result;
	}
}
