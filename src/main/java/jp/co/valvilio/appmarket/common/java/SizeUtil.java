/*
 * Formats a byte count as a label in B, KB, MB or GB, keeping up to digits decimal places by
 * cutting off the rest, not rounding.
 */
package jp.co.valvilio.appmarket.common.java;

public class SizeUtil {

	/** バイトの大きさを見やすい変換 */
	public static String byteSizeLabel(long bytes, int digits) {
		double num;
		String unit;
		if(1024L * 1024L * 1024L < bytes) {
			num = bytes/(1024.0*1024.0*1024.0);unit = "GB";
		} else if(1024L * 1024L < bytes) {
			num = bytes/(1024.0*1024.0);unit = "MB";
		} else if(1024L < bytes) {
			num = bytes/1024.0;unit = "KB";
		} else {
			num = bytes;unit = "B ";
		}
		// Example: 1536 bytes with digits 1 gives 1.5, split into 1 and 5, so 1.5KB; exactly 1024
		// stays in bytes as 1024B with a trailing space.
		String[] tmp = String.valueOf(num).split("\\.");
		String ret = tmp[0];
		if(!"B ".equals(unit)) {
			ret += ".";
			for(int pos = 0; pos < digits && pos < tmp[1].length(); pos ++){
				ret += tmp[1].substring(pos, pos + 1);
			}
		}
		return ret + unit;
	}
	
}
