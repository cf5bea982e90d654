/*
 * Builds one memory report on the UI thread: used and maximum Java heap, allocated native heap and
 * the device's free memory, all in KB. The report is logged under the tag "trace" and also shown
 * as a long toast.
 */
package peldelin.AddOn;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

//shows the app's memory figures in a toast
public class GTDebug{
	
	void init(){
		GTActivity.thisActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Runtime runtime = Runtime.getRuntime();
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				((ActivityManager)GTActivity.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
				// Used Java heap is total minus free: 65536 KB total with 16384 KB free reports
				// 49152.
				String scInfo = "java heap: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "/" + runtime.maxMemory() / 1024 + " KB"
					+ "\nnative heap: " + Debug.getNativeHeapAllocatedSize() / 1024 + " KB"
					+ "\ndevice free: " + memoryInfo.availMem / 1024 + " KB";
				Log.e("trace", scInfo);
				Toast.makeText(GTActivity.context, scInfo, Toast.LENGTH_LONG).show();
			}
		});
	}
}
