package com.teldano.redisclient.redis;

import com.teldano.redisclient.ICacheClient;

import java.util.List;
import java.util.Map;

import javassist.ClassMap;

import net.sf.json.JSONArray;

/**
 * Extends ICacheClient's single-key get, set and delete with list, string-range, counter, key-scan
 * and batch operations.
 */
public interface IRedisClient extends ICacheClient {

    /**
     * 根据key获取list
     *
     * @param key
     * @param count
     * @return
     */
	List<?> getListTrim(String key, int count, Class<?> cls);

	Long setNewString(String key, String value);

	Long appendSingleString(String key, String value);

	Long decrBy(String key, long delta);

	/**
	 * 根据索引index 删除指定list 中的某个obj 并获取返回值
	 * @param key
	 *            list 对应的key
	 * @param index
	 *            元素索引
	 * @return Object 被删除的元素值,如果没有该索引的值，返回null
	 */
	Object getAndRemoveObjectFromList(String key, int index);
	/**
	 * Same overload pattern as getSingleObject: untyped, with a target class, or with a class and
	 * a javassist ClassMap.
	 */
	Object getAndRemoveObjectFromList(String key, int index,Class<?> cls);

	Object getAndRemoveObjectFromList(String key, int index,Class<?> cls, ClassMap classMap);

	/**
	 * The string-list variants take long indexes, while the object-list variants take int.
	 */
	String getAndRemoveStringFromList(String key, long index);

	Long getListLen(String key);

	/**
	 * 通过索引获取list中的值
	 *
	 * @param key
	 * @param index
	 * @return
	 */
	Object getObjectByIndexFromList(String key, int index);
	/**
	 * Same three overload forms as getAndRemoveObjectFromList.
	 */
	Object getObjectByIndexFromList(String key, int index,Class<?> cls);
	Object getObjectByIndexFromList(String key, int index,Class<?> cls, ClassMap classMap);

	/**
	 * 获取start end区间的obj
	 * 注意：end边界是？
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 */
	List<?> getRangeObjectFromList(String key, int start, int end,Class<?> cls);

	List<?> getRangeObjectFromList(String key, int start, int end,Class<?> cls, ClassMap classMap);

	String getRangeString(String key, long offset, long end);

	List<String> getRangeStringFromList(String key, long start, long end);

	String getStringByIndexFromList(String key, long index);

	/**
	 * The class argument is required here. An overload additionally takes a ClassMap.
	 */
	List<?> getWholeObjectList(String key,Class<?> cls);

	List<?> getWholeObjectList(String key,Class<?> cls, ClassMap classMap);

	List<String> getWholeStringList(String key);

	Long incrBy(String key, long delta);

	/**
	 * redis官方操作方法 待pivot位置插入 e
	 *
	 * @param key
	 * @param pivot
	 * @param value
	 * @return
	 */
	Long insertObjectToList(String key, long pivot, String position, Object value);

	Long insertStringToList(String key, long pivot, String position, String value);

	Long remObjectFromList(String key, int count, Object value);

	Long remStringFromList(String key, long count, String value);

	/**
	 * redis官方操作方法 根据索引插入
	 *
	 * @param key
	 * @param index
	 * @param value
	 * @return
	 */
	String setObjectByIndexToList(String key, int index, Object value);

	Long setObjectToExistList(String key, Object value, long count);

	/**
	 * 向redis list中存储obj数据，2种情况，如果list不存在，会正常添加，status返回ok
	 * 如果list已存在，redis中存在该key，但是其value不是list类型，会返回错误
	 *
	 * @param key
	 * @param value 对象，需实现序列化。
	 * @return
	 */
	Long setObjectToList(String key, Object value, long count);

	Long setRangeString(String key, long offset, String value);

	String setStringByIndexToList(String key, long index, String value);

	Long setStringToExistList(String key, String value, long count);

    /**
     * 将object value放入到的缓存的list中。不管key是否存在，都放入到free end位置。
     * 如果key不存在，能够创建出key，按照参数创建值，并返回1
     * 如果key存在，能够创建出key，按照参数创建值，并返回该list中存在的元素个数
     *
     * @param key
     * @param value
     * @param count
     * @return 本次插入成功后，list中存在的元素个数
     */
    Long setStringToList(String key, String value, long count);

	String trimList(String key, long start, long end);

    /**
     * Values come back as json-lib JSONArray objects in a map keyed by String.
     */
    Map<String, JSONArray> batchGetMap(String... keys);

    List<String> getKeys(String key);

    List<String> getListFromProducer(String producerKey, int num);

    /**
     * An overload of setStringToList that takes a whole list of strings instead of a single value.
     */
    Long setStringToList(String key, List<String> logList, long count);

    String setStringAndList(String key, String value, String setKey, long count);

    List<String> getListBykeys(String... keys);

    /**
     * 将objectop的value从setkey的set集合中删除，并将string的value放入到setkey的set集合中。并返回成功删除的objectop的value个数
     * @param key
     * @param value
     * @param list
     * @param objectop
     * @return
     */
    Long remAndSetStringToList(String key, String value, String list, Object objectop,  int num);

    /**
     * 将objectop的字符串存入名称为key的list中，并将字符串中num和null参数删除掉
     * @param num
     * @param key
     * @param g
     * @param p
     * @param count
     * @return
     */
    Long addObjectAndStringToList(String key, Object value, String first, String num, String g, String p, int count);

    /**
     * 将objectop的字符串存入名称为key的list中，并将字符串中first和g参数删除掉，并返回成功删除个数
     * @param key
     * @param value
     * @param first
     * @param g
     * @return
     */
    Long remObjectAndStringToList(String key, String value, String first, String num, String g, String p);

    Map<String, String> getKeysByRang(String pattern, int num);

    Long setExpire(String key);

    Long removeLrem(String key, long num, String value);

    /**
     * Unlike most operations here, the rpush and removal methods declare a checked Exception, so
     * callers must handle or propagate it.
     */
    List<Object> rpushListAndSetKey(String name,  String key, String value) throws Exception;

    /**
     * 向名称为name的list尾中存入value并且向名称为[list]BySharded的map结构中存入[key] [value]
     * @param name
     */
    List<Object> rpushListAndSetKey( String name,List<String> keys,Map<String, String> values) throws Exception;

    /**
     * 从名称为name的list头中获取num条记录并删除，并将其key记录从[list]bySharded的map结构中删除
     * @return
     */
    List<String> getServiceObjectRemoveList(List<String> names ,int size) throws Exception;

    /**
     * 向名称为name的list尾中存入value
     * @param name
     */
    Long rpushListValue(String name, String value)throws Exception;

    /**
     * 从名称为name的list后面获取并删除num条记录，并返回其key map
     * @param name
     * @param num
     * @return
     */
    Map<String, Object> getValueAndRemoveKeys(String name,int num);
}
