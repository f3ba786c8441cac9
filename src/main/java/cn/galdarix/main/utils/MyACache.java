/*
 * Wraps ACache so that every key is suffixed with the current user's uid, storing lists as one
 * entry per element under consecutive numeric suffixes and single objects under one key. The uid
 * is taken once, in the constructor.
 */
package cn.galdarix.main.utils;

import android.content.Context;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyACache {
	private ACache acache; // 缓存工具类
	private String uid; // 用户id
	private Context  context;

	public MyACache(Context context) {
		this.context = context;
		acache = ACache.get(context); // 获取缓存
		User user = MainApplication.getInstance().getMyInfo();
		uid = user.getUid();
	}

	/***********
	 * 数据存储
	 ***************/
	public void SaveObject(String object, List<? extends Serializable> data) {
		// Removes consecutive old entries from index 0 up to the first missing one, then writes
		// the new list; with uid "u1" and three items, the keys are "stepsu10", "stepsu11" and
		// "stepsu12".
		for (int j = 0; acache.getAsObject(object + uid + j) != null; j++) {
			acache.remove(object + uid + j);
		}
		for (int i = 0; i < data.size(); i++) {
			acache.put(object + uid + i, data.get(i), 1296000);
		}

	}
	/************** 读取数据 **************/
	public List readObject(String object) {
		List list=new ArrayList();;
		// Reads consecutive indices until the first missing entry. If nothing is stored at index
		// 0, the loop never runs and null is returned instead of an empty list.
		for (int k = 0; k != 0 || acache.getAsObject(object + uid + k) != null; k++) {
			Object testObject = acache.getAsObject(object + uid + k);
			if (acache.getAsObject(object + uid + k) == null) {
				return  list;
			}
			list.add(testObject);
		}
		return list=null;

	}

	/************** 缓存对象 **************/
	public void SaveSerializable(String info,Serializable object) { //info为存储的标识

		// Any existing entry is removed before the new one is stored, with the same 1296000
		// lifetime value as SaveObject.
		acache.remove(info + uid);
		acache.put(info + uid, object, 1296000);
	}

	/************** 读取数据 **************/
	public Object readSerializable(String string) { //string为读取的标识
		// Returns null when nothing is cached for this key and user.
		if (acache.getAsObject(string + uid) == null) {//本地没有缓存时返回null
			return null;
		} else {
			return acache.getAsObject(string + uid);
		}

	}
}
