/*
 * Logs one line of Java heap and native heap figures in kilobytes, preceded by a line naming the
 * check point when where is not null.
 */
package jp.co.valvilio.appmarket.common.android;

import android.os.Debug;

public class MemoryUtil {

	private MemoryUtil(){}
	
	public static void checkMemoryUsage(){
		checkMemoryUsage(null);
	}
	
	/** 各種のメモリ容量をチェック、ログ出力 */
	public static void checkMemoryUsage(String where){
		Runtime runtime = Runtime.getRuntime();
		// Each figure is divided by 1024 and truncated to whole kilobytes before the int cast;
		// java is the heap in use, total minus free.
		int max = (int)(runtime.maxMemory() / 1024L);
		int nativeMax = (int)(Debug.getNativeHeapSize() / 1024L);
		int java = (int)((runtime.totalMemory() - runtime.freeMemory()) / 1024L);
		int native_ = (int)(Debug.getNativeHeapAllocatedSize()/ 1024L);
		int nativeFree = (int)(Debug.getNativeHeapFreeSize()/ 1024L);
		if(where != null){
			LogUtil.i(MemoryUtil.class, "CHECK AT [ " + where + " ]");
		}
		LogUtil.i(MemoryUtil.class, "USAGE [ max:" + max + "KB, nat max:" + nativeMax + "KB, native:" + native_ + "KB, nfree:" + nativeFree + "KB, java:" + java + "KB ]");
	}	
	
}
