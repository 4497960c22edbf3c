/*
 * Caches bitmaps by string key, with an age counter per key used to pick entries to evict. Each
 * put or get ages every entry by one and resets the touched key to 0. Once the map holds mMaxSize
 * entries, every entry older than mMinSize is recycled and removed. For example, with max 3 and
 * min 1, putting a, b and c leaves ages 2, 1 and 0, and a is evicted.
 */
package com.samsung.android.app.FileShareServer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThumbnailBuffer {
	Map<String, Bitmap> mMap;
	HashMap<String, Integer> mAgeMap = new HashMap<String, Integer>();
	/**
	 * The one-argument constructor leaves both limits at 0, so every put then evicts every entry
	 * except the one just put.
	 */
	int mMaxSize = 0;
	int mMinSize = 0;

	public ThumbnailBuffer( Map<String, Bitmap> map ){
		mMap = map;
	}
	
	public ThumbnailBuffer( Map<String, Bitmap> map, int maxSize, int minSize ){
		mMap = map;
		mMaxSize = maxSize;
		mMinSize = minSize;
	}

	public void clear(){
		mMap.clear();
		mAgeMap.clear();
	}

	public Object put( String key, Bitmap value ){
		synchronized(mAgeMap){
			aging();
			mAgeMap.put(key, 0);
			mMap.put(key, value);
			if( mMaxSize <= mMap.size() ){
				removeOldItem();
			}
			return value;
		}
	}
	
	private void aging( ){
		synchronized(mAgeMap){
			HashMap<String,Integer> mAgeMapTemp = new HashMap<String,Integer>(mAgeMap);
			Iterator<String> i = mAgeMapTemp.keySet().iterator();
			while (i.hasNext()) { 
				try{
					String key = i.next();
					mAgeMap.put(key, mAgeMapTemp.get(key)+1);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	public Bitmap get( String key ){
		synchronized(mAgeMap){
			aging();
			// Resets the age even when the key has no bitmap, which creates an age entry for that
			// key.
			mAgeMap.put(key, 0);
			return mMap.get(key);
		}
	}
	
	private void removeOldItem(){
		synchronized(mAgeMap){
			// Keys are collected first and removed in a second pass, because removing them during
			// the keySet iteration would throw ConcurrentModificationException.
			ArrayList<String> list = new ArrayList<String>();
		
			Iterator<String> iter = mAgeMap.keySet().iterator();
			while (iter.hasNext()) { 
				try{
					String item = iter.next();
					if( mAgeMap.get(item) > mMinSize ){
						list.add(item);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			ArrayList<String> listTemp = new ArrayList<String>(list);
			Iterator<String> iter1 = listTemp.iterator();
			while( iter1.hasNext() ){
				try{
					String item = iter1.next();
					Bitmap b = mMap.get(item);
					if (b != null) {
						// Evicted bitmaps are recycled, so a Bitmap returned earlier by get must
						// not be drawn after its key is evicted.
						b.recycle();
					}
					mMap.remove(item);
					mAgeMap.remove(item);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
}
