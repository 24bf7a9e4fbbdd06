/*
 * Declares the cache operations: storing and reading strings and objects by key, reading objects
 * back as a given class with an optional ClassMap, and deleting one or several keys.
 */
package com.teldano.redisclient;

import javassist.ClassMap;

public interface ICacheClient  {

	String setSingleString(String key, String value);

	String getSingleString(String key);

	/**
	 * 将一个JavaBean 类型的对象转换为JSONObject，然后存在redis中
	 */
	String setSingleObject(String key, Object value);

	Object getSingleObject(String key);
	Object getSingleObject(String key, Class<?> cls);
	Object getSingleObject(String key, Class<?> cls, ClassMap classMap);

	/**
	 * 删除单个key
	 * @param key
	 * @return
	 */
	Long delKey(String key);
	/**
	 * 删除多个key
	 * @param keys
	 * @return
	 */
	Long delKey(String ... keys);

}
