/*
 * Measures how long ArrayList and LinkedList take to append, remove from the front, insert at the
 * front, access by index and iterate over Bitmap elements. It logs the elapsed milliseconds of
 * each step under the tag "ListClassTest".
 */
package com.dallaria.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ListClassTest {
	/**
	 * The steps must keep this order, because removal works on the lists that were filled by
	 * appending, and the access steps work on the lists that were refilled by insertion.
	 */
	public static void test() {
		try {
			long start, end;

			List<Bitmap> arrayList = new ArrayList<Bitmap>();
			start = System.currentTimeMillis();
			addData(arrayList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "ArrayList 추가 : " + (end - start));

			List<Bitmap> linkedList = new LinkedList<Bitmap>();
			start = System.currentTimeMillis();
			addData(linkedList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "LinkedList 추가 : " + (end - start));

			start = System.currentTimeMillis();
			removeData(arrayList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "ArrayList 삭제 : " + (end - start));

			start = System.currentTimeMillis();
			removeData(linkedList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "LinkedList 삭제 : " + (end - start));

			start = System.currentTimeMillis();
			insertData(arrayList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "ArrayList 삽입 : " + (end - start));

			start = System.currentTimeMillis();
			insertData(linkedList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "LinkedList 삽입 : " + (end - start));

			start = System.currentTimeMillis();
			indexAccess(arrayList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "ArrayList 인덱스 접근 : " + (end - start));

			start = System.currentTimeMillis();
			indexAccess(linkedList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "LinkedList 인덱스 접근 : " + (end - start));

			start = System.currentTimeMillis();
			iteratorAccess(arrayList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "ArrayList Iterator로 접근 : " + (end - start));

			start = System.currentTimeMillis();
			iteratorAccess(linkedList);
			end = System.currentTimeMillis();
			Log.i("ListClassTest", "LinkedList Iterator로 접근 : " + (end - start));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds 47 bitmaps (i runs from 1 to 47). Each 640x360 ARGB_8888 bitmap takes 640*360*4 =
	 * 921,600 bytes, so the timing includes the allocation.
	 */
	static void addData(List<Bitmap> list) {
		int width = 640;
		int height = 360;
		for (int i = 1; i < 48; i++) {
			list.add(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
	}

	/**
	 * Removing index 0 each time makes ArrayList shift every remaining element, while LinkedList
	 * only unlinks its head.
	 */
	static void removeData(List<Bitmap> list) {
		while (!list.isEmpty()) {
			list.remove(0);
		}
	}

	/**
	 * Refills the lists that removeData emptied, inserting the 47 bitmaps at index 0 each time.
	 */
	static void insertData(List<Bitmap> list) {
		int width = 640;
		int height = 360;
		for (int i = 1; i < 48; i++) {
			list.add(0, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
	}

	/**
	 * On a LinkedList, each get(i) walks the nodes from the nearer end, so this loop costs far
	 * more than iteratorAccess.
	 */
	static void indexAccess(List<Bitmap> list) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			list.get(i);
		}
	}

	static void iteratorAccess(List<Bitmap> list) {
		for (Iterator<Bitmap> iter = list.iterator(); iter.hasNext();) {
			iter.next();
		}
	}
}
