/*
 * Walks directory trees depth first, skipping every entry whose name starts with a dot and never
 * descending into such directories. The three walkers share the same checks: null throws
 * NullPointerException, and a missing path or a plain file throws IllegalArgumentException, so
 * each recursive call only receives existing directories. writeFile separately copies an input
 * stream into a file.
 */
package jp.co.valvilio.appmarket.common.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {

	/** ファイル再帰取得 */
	public static List<File> filesRecursive(File dir) {
		// error
		if(dir == null) throw new NullPointerException("dir is null");
		if(!dir.exists()){ throw new IllegalArgumentException("not exists " + dir.getAbsolutePath()); }
		if(!dir.isDirectory()){ throw new IllegalArgumentException("not directory " + dir.getAbsolutePath()); }
		// create
		List<File> ret = new ArrayList<File>();
		File[] files = dir.listFiles();
		// Entries come in listFiles order, which is not sorted, and a subdirectory's contents are
		// appended where that directory appears.
		for (File f : files) {
			final String fName = f.getName();
			if (!fName.startsWith(".")) {	// hidden
				if (f.isDirectory()) {		// 再帰
					List<File> children = filesRecursive(f);
					ret.addAll(children);
				}else{
					ret.add(f);
				}
			}
		}
		return ret;
	}
	
	/** ファイル再帰取得 */
	public static List<String> filenamesRecursive(File dir) {
		// error
		if(dir == null) throw new NullPointerException("dir is null");
		if(!dir.exists()){ throw new IllegalArgumentException("not exists " + dir.getAbsolutePath()); }
		if(!dir.isDirectory()){ throw new IllegalArgumentException("not directory " + dir.getAbsolutePath()); }
		// create
		List<String> ret = new ArrayList<String>();
		File[] files = dir.listFiles();
		for (File f : files) {
			final String fName = f.getName();
			if (!fName.startsWith(".")) {	// hidden
				if (f.isDirectory()) {		// 再帰
					List<String> children = filenamesRecursive(f);
					ret.addAll(children);
				}else{
					// Only the bare name is kept, not the path, so files with the same name in
					// different subdirectories appear more than once.
					ret.add(f.getName());
				}
			}
		}
		return ret;
	}
	
	/** ファイルツリーの削除 */
	public static void deleteRecursive(File dir) {
		// error
		if(dir == null) throw new NullPointerException("dir is null");
		if(!dir.exists()){ throw new IllegalArgumentException("not exists " + dir.getAbsolutePath()); }
		if(!dir.isDirectory()){ throw new IllegalArgumentException("not directory " + dir.getAbsolutePath()); }
		// delete
		File[] files = dir.listFiles();
		// Only files are deleted; the directories, dir included, stay in place, as do dot-named
		// entries.
		for (File f : files) {
			final String fName = f.getName();
			if (!fName.startsWith(".")) {	// hidden
				if (f.isDirectory()) {		// 再帰
					deleteRecursive(f);
				}else{
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Copies the stream into file, replacing its contents, in 8 KB chunks until the end of the
	 * stream. The output stream is closed even on failure, but the input stream is left open
	 * for the caller to close.
	 */
	public static void writeFile(File file, InputStream is) throws IOException{
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(file);
			byte[] buff = new byte[1024 * 8];
			int len;
			while((len = is.read(buff)) != -1){
				fos.write(buff, 0, len);
			}
		}finally{
			if(fos != null){
				fos.close();
			}
		}
	}
	
}
