/*
 * Small list helpers: an in-place sort, an in-place random shuffle, and copying an array into a
 * new ArrayList.
 */
package jp.co.valvilio.appmarket.common.java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ListUtil {
	
	public static <T> void sort(List<T> src, Comparator<T> comp){
		Collections.sort(src, comp);
	}

	public static <T> void shuffle(List<T> src){
		final int cnt = src.size();
		for(int i = 0; i < cnt; i ++){
			// Performs size() swaps between two random indices; the list must support set, and an
			// empty or one-element list is left unchanged.
			final int idx1 = (int) (Math.random() * cnt);
			final int idx2 = (int) (Math.random() * cnt);
			if(idx1 != idx2){
				final T obj1 = src.get(idx1);
				final T obj2 = src.get(idx2);
				src.set(idx2, obj1);
				src.set(idx1, obj2);
			}
		}
	}
	
	/**
	 * The result is a separate ArrayList, so later changes to it do not touch the array.
	 */
	public static <T> List<T> arrayToList(T[] arr){
		List<T> ret = new ArrayList<T>();
		for(T e: arr){
			ret.add(e);
		}
		return ret;
	}
	
}
