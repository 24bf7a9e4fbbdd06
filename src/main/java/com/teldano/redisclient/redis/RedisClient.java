/*
 * Wraps Jedis commands on strings, lists, key patterns and a queue, and every public method is
 * annotated with @Redis, so its commands run on whatever connection jedis() finds current in
 * RedisAspect. Objects are written as JSONObject.fromObject text and read back through toBean,
 * which gives a DynaBean when no class is given. When a public method here calls another one, the
 * call stays inside the object and does not pass through the advice again, so it uses the
 * connection already lent. The queue methods keep a list of keys under name and a hash under name
 * plus BySharded, which holds one value per key; keys are taken from the head or the tail, and
 * their hash entries are dropped as they go.
 */
package com.teldano.redisclient.redis;

import com.teldano.redisclient.Redis;
import com.teldano.redisclient.RedisAspect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Component;

import redis.clients.jedis.BinaryClient.LIST_POSITION;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;

/**
 * Runs every call on the connection that RedisAspect lends from the pool main. Objects are stored
 * as json-lib JSON text.
 */
@Component
public class RedisClient implements IRedisClient {

    private static final String SHARDED = "main";
    // The hash beside a queue list that holds a value for each of its elements.
    private static final String BY_SHARDED = "BySharded";
    // Stands for a moment in place of an element that is removed by its index.
    private static final String REMOVED = "__redisclient_removed__";
    // What setExpire gives a key: a day, in seconds.
    protected int DEFAULT_EXPIRE_SECONDS = 24 * 60 * 60;

    private ShardedJedis jedis() {
        return RedisAspect.getCurShardedJedis();
    }

    /**
     * Bean properties become JSON object members. List removals compare against this same text, so
     * equal objects must serialize to identical text to match.
     */
    private String toJson(Object value) {
        return JSONObject.fromObject(value).toString();
    }

    /**
     * A null text, such as a missing key or an index out of range, gives null instead of a parse.
     * With no class, json-lib builds a DynaBean; classMap names the class to build for the
     * elements of collection properties, as the tests do for parts.
     */
    private Object toBean(String text, Class<?> cls, ClassMap classMap) {
        if (text == null) {
            return null;
        }
        JSONObject json = JSONObject.fromObject(text);
        return cls == null ? JSONObject.toBean(json) : JSONObject.toBean(json, cls, classMap);
    }

    // Keeps the newest count elements (0 keeps all) and gives the list's length.
    private Long cap(String key, long count) {
        // ltrim with -count..-1 keeps the tail. Example: after d is pushed onto a,b,c with count
        // 3, the range -3..-1 leaves b,c,d and llen gives 3. A count of zero or less skips the
        // trim.
        if (count > 0) {
            jedis().ltrim(key, -count, -1);
        }
        return jedis().llen(key);
    }

    // The JSON of value without the named properties; a null name is skipped.
    private String without(Object value, String... names) {
        // value may be a bean or JSON text, because remObjectAndStringToList passes a String that
        // fromObject parses. Removing a name the object lacks leaves it as it was.
        JSONObject json = JSONObject.fromObject(value);
        for (String name : names) {
            if (name != null) {
                json.remove(name);
            }
        }
        return json.toString();
    }

    @Redis(sharded = SHARDED)
    public String setSingleString(String key, String value) {
        return jedis().set(key, value);
    }

    @Redis(sharded = SHARDED)
    public String getSingleString(String key) {
        return jedis().get(key);
    }

    @Redis(sharded = SHARDED)
    public String setSingleObject(String key, Object value) {
        return jedis().set(key, toJson(value));
    }

    @Redis(sharded = SHARDED)
    public Object getSingleObject(String key) {
        return getSingleObject(key, null, null);
    }

    @Redis(sharded = SHARDED)
    public Object getSingleObject(String key, Class<?> cls) {
        return getSingleObject(key, cls, null);
    }

    @Redis(sharded = SHARDED)
    public Object getSingleObject(String key, Class<?> cls, ClassMap classMap) {
        return toBean(jedis().get(key), cls, classMap);
    }

    @Redis(sharded = SHARDED)
    public Long delKey(String key) {
        return jedis().del(key);
    }

    /**
     * Sends one DEL per key, so each key goes to the shard that owns it. A key that is already
     * gone adds 0, so a repeated key counts once.
     */
    @Redis(sharded = SHARDED)
    public Long delKey(String... keys) {
        long deleted = 0;
        for (String key : keys) {
            deleted += jedis().del(key);
        }
        return deleted;
    }

    /**
     * Takes the first count elements off as beans: it reads indices 0..count-1, then trims the
     * list to start at index count. Example: i2,i3 with count 1 returns [i2] and leaves i3.
     */
    @Redis(sharded = SHARDED)
    public List<?> getListTrim(String key, int count, Class<?> cls) {
        List<?> beans = getRangeObjectFromList(key, 0, count - 1, cls, null);
        jedis().ltrim(key, count, -1);
        return beans;
    }

    @Redis(sharded = SHARDED)
    public Long setNewString(String key, String value) {
        return jedis().setnx(key, value);
    }

    @Redis(sharded = SHARDED)
    public Long appendSingleString(String key, String value) {
        return jedis().append(key, value);
    }

    @Redis(sharded = SHARDED)
    public Long decrBy(String key, long delta) {
        return jedis().decrBy(key, delta);
    }

    @Redis(sharded = SHARDED)
    public Object getAndRemoveObjectFromList(String key, int index) {
        return getAndRemoveObjectFromList(key, index, null, null);
    }

    @Redis(sharded = SHARDED)
    public Object getAndRemoveObjectFromList(String key, int index, Class<?> cls) {
        return getAndRemoveObjectFromList(key, index, cls, null);
    }

    @Redis(sharded = SHARDED)
    public Object getAndRemoveObjectFromList(String key, int index, Class<?> cls, ClassMap classMap) {
        return toBean(getAndRemoveStringFromList(key, index), cls, classMap);
    }

    /**
     * Redis removes by value, not by index, so the element at index is first overwritten with the
     * REMOVED marker, and then the first marker from the head is deleted. Example: c,x,d,c with
     * index 3 returns c and leaves c,x,d, whereas an LREM of c itself would take the c at index 0.
     * An index out of range gives null and changes nothing.
     */
    @Redis(sharded = SHARDED)
    public String getAndRemoveStringFromList(String key, long index) {
        String value = jedis().lindex(key, index);
        if (value != null) {
            jedis().lset(key, index, REMOVED);
            jedis().lrem(key, 1, REMOVED);
        }
        return value;
    }

    @Redis(sharded = SHARDED)
    public Long getListLen(String key) {
        return jedis().llen(key);
    }

    @Redis(sharded = SHARDED)
    public Object getObjectByIndexFromList(String key, int index) {
        return getObjectByIndexFromList(key, index, null, null);
    }

    @Redis(sharded = SHARDED)
    public Object getObjectByIndexFromList(String key, int index, Class<?> cls) {
        return getObjectByIndexFromList(key, index, cls, null);
    }

    @Redis(sharded = SHARDED)
    public Object getObjectByIndexFromList(String key, int index, Class<?> cls, ClassMap classMap) {
        return toBean(jedis().lindex(key, index), cls, classMap);
    }

    @Redis(sharded = SHARDED)
    public List<?> getRangeObjectFromList(String key, int start, int end, Class<?> cls) {
        return getRangeObjectFromList(key, start, end, cls, null);
    }

    /**
     * start and end are inclusive and may be negative to count from the tail, as with LRANGE. Each
     * element becomes a bean on its own, in list order.
     */
    @Redis(sharded = SHARDED)
    public List<?> getRangeObjectFromList(String key, int start, int end, Class<?> cls, ClassMap classMap) {
        List<Object> beans = new ArrayList<Object>();
        for (String text : jedis().lrange(key, start, end)) {
            beans.add(toBean(text, cls, classMap));
        }
        return beans;
    }

    @Redis(sharded = SHARDED)
    public String getRangeString(String key, long offset, long end) {
        return jedis().getrange(key, offset, end);
    }

    @Redis(sharded = SHARDED)
    public List<String> getRangeStringFromList(String key, long start, long end) {
        return jedis().lrange(key, start, end);
    }

    @Redis(sharded = SHARDED)
    public String getStringByIndexFromList(String key, long index) {
        return jedis().lindex(key, index);
    }

    @Redis(sharded = SHARDED)
    public List<?> getWholeObjectList(String key, Class<?> cls) {
        return getWholeObjectList(key, cls, null);
    }

    @Redis(sharded = SHARDED)
    public List<?> getWholeObjectList(String key, Class<?> cls, ClassMap classMap) {
        return getRangeObjectFromList(key, 0, -1, cls, classMap);
    }

    @Redis(sharded = SHARDED)
    public List<String> getWholeStringList(String key) {
        return jedis().lrange(key, 0, -1);
    }

    @Redis(sharded = SHARDED)
    public Long incrBy(String key, long delta) {
        return jedis().incrBy(key, delta);
    }

    @Redis(sharded = SHARDED)
    public Long insertObjectToList(String key, long pivot, String position, Object value) {
        return insertStringToList(key, pivot, position, toJson(value));
    }

    // position is "BEFORE" or "AFTER", in any case; pivot is the index of the element it is put beside.
    @Redis(sharded = SHARDED)
    public Long insertStringToList(String key, long pivot, String position, String value) {
        // The pivot index is first turned into the element at that index; LINSERT then places
        // value beside the first element equal to it, so if an equal element sits earlier in the
        // list, the insert lands there. Example: c,d,e with pivot 1 and before puts x ahead of d,
        // giving c,x,d,e and a reply of 4. Any position other than before or after makes valueOf
        // throw IllegalArgumentException.
        return jedis().linsert(key, LIST_POSITION.valueOf(position.toUpperCase()), jedis().lindex(key, pivot), value);
    }

    @Redis(sharded = SHARDED)
    public Long remObjectFromList(String key, int count, Object value) {
        return remStringFromList(key, count, toJson(value));
    }

    @Redis(sharded = SHARDED)
    public Long remStringFromList(String key, long count, String value) {
        return jedis().lrem(key, count, value);
    }

    @Redis(sharded = SHARDED)
    public String setObjectByIndexToList(String key, int index, Object value) {
        return setStringByIndexToList(key, index, toJson(value));
    }

    @Redis(sharded = SHARDED)
    public Long setObjectToExistList(String key, Object value, long count) {
        return setStringToExistList(key, toJson(value), count);
    }

    @Redis(sharded = SHARDED)
    public Long setObjectToList(String key, Object value, long count) {
        return setStringToList(key, toJson(value), count);
    }

    @Redis(sharded = SHARDED)
    public Long setRangeString(String key, long offset, String value) {
        return jedis().setrange(key, offset, value);
    }

    @Redis(sharded = SHARDED)
    public String setStringByIndexToList(String key, long index, String value) {
        return jedis().lset(key, index, value);
    }

    @Redis(sharded = SHARDED)
    public Long setStringToExistList(String key, String value, long count) {
        // RPUSHX pushes only onto a list that already exists, so a missing key stays missing and
        // cap then reports 0.
        jedis().rpushx(key, value);
        return cap(key, count);
    }

    @Redis(sharded = SHARDED)
    public Long setStringToList(String key, String value, long count) {
        jedis().rpush(key, value);
        return cap(key, count);
    }

    @Redis(sharded = SHARDED)
    public String trimList(String key, long start, long end) {
        return jedis().ltrim(key, start, end);
    }

    @Redis(sharded = SHARDED)
    public Map<String, JSONArray> batchGetMap(String... keys) {
        // Entries follow the order of the arguments. A repeated key keeps a single entry, which
        // holds the whole list as a JSON array.
        Map<String, JSONArray> lists = new LinkedHashMap<String, JSONArray>();
        for (String key : keys) {
            lists.put(key, JSONArray.fromObject(getWholeStringList(key)));
        }
        return lists;
    }

    // KEYS on every shard of the pool.
    @Redis(sharded = SHARDED)
    public List<String> getKeys(String key) {
        List<String> keys = new ArrayList<String>();
        // ShardedJedis routes commands by key and has no KEYS across shards, so each shard is
        // asked in turn and the results are appended shard by shard.
        for (Jedis shard : jedis().getAllShards()) {
            keys.addAll(shard.keys(key));
        }
        return keys;
    }

    // Takes the first num elements off the list.
    @Redis(sharded = SHARDED)
    public List<String> getListFromProducer(String producerKey, int num) {
        // Read and trim are separate commands: the range 0..num-1 is returned, and the trim keeps
        // num..-1, which is the part not read.
        List<String> taken = jedis().lrange(producerKey, 0, num - 1);
        jedis().ltrim(producerKey, num, -1);
        return taken;
    }

    @Redis(sharded = SHARDED)
    public Long setStringToList(String key, List<String> logList, long count) {
        // All elements go in one RPUSH, in list order, before the single trim.
        jedis().rpush(key, logList.toArray(new String[logList.size()]));
        return cap(key, count);
    }

    @Redis(sharded = SHARDED)
    public String setStringAndList(String key, String value, String setKey, long count) {
        // The list gets the same value. setStringToList reads the list's length, but only the SET
        // reply is returned.
        String reply = jedis().set(key, value);
        setStringToList(setKey, value, count);
        return reply;
    }

    @Redis(sharded = SHARDED)
    public List<String> getListBykeys(String... keys) {
        List<String> values = new ArrayList<String>();
        for (String key : keys) {
            values.add(jedis().get(key));
        }
        return values;
    }

    @Redis(sharded = SHARDED)
    public Long remAndSetStringToList(String key, String value, String list, Object objectop, int num) {
        // objectop is compared as its String.valueOf text, so 7 matches the element "7". num works
        // as in LREM: 0 removes every match, a positive count removes from the head, a negative
        // one from the tail. The count returned is taken before the key is set and value is
        // appended.
        Long removed = jedis().lrem(list, num, String.valueOf(objectop));
        jedis().set(key, value);
        jedis().rpush(list, value);
        return removed;
    }

    @Redis(sharded = SHARDED)
    public Long addObjectAndStringToList(String key, Object value, String first, String num, String g, String p, int count) {
        return setStringToList(key, without(value, first, num, g, p), count);
    }

    @Redis(sharded = SHARDED)
    public Long remObjectAndStringToList(String key, String value, String first, String num, String g, String p) {
        return jedis().lrem(key, 0, without(value, first, num, g, p));
    }

    @Redis(sharded = SHARDED)
    public Map<String, String> getKeysByRang(String pattern, int num) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String key : getKeys(pattern)) {
            // The size is checked before each put, so a num of 0 or less gives an empty map. Which
            // keys are taken follows the order in which getKeys returns them.
            if (values.size() >= num) {
                break;
            }
            values.put(key, jedis().get(key));
        }
        return values;
    }

    /**
     * EXPIRE replies 1 when a timeout was set and 0 when the key does not exist. The field is
     * protected and not final, so a subclass can change the length.
     */
    @Redis(sharded = SHARDED)
    public Long setExpire(String key) {
        return jedis().expire(key, DEFAULT_EXPIRE_SECONDS);
    }

    @Redis(sharded = SHARDED)
    public Long removeLrem(String key, long num, String value) {
        return remStringFromList(key, num, value);
    }

    @Redis(sharded = SHARDED)
    public List<Object> rpushListAndSetKey(String name, String key, String value) throws Exception {
        // Both commands are queued and sent together. syncAndReturnAll gives their replies in the
        // order queued: first the list's new length, then the HSET reply.
        ShardedJedisPipeline pipeline = jedis().pipelined();
        pipeline.rpush(name, key);
        pipeline.hset(name + BY_SHARDED, key, value);
        return pipeline.syncAndReturnAll();
    }

    @Redis(sharded = SHARDED)
    public List<Object> rpushListAndSetKey(String name, List<String> keys, Map<String, String> values) throws Exception {
        ShardedJedisPipeline pipeline = jedis().pipelined();
        for (String key : keys) {
            pipeline.rpush(name, key);
        }
        // The hash gets every entry of values, whether or not its key is among keys.
        pipeline.hmset(name + BY_SHARDED, values);
        return pipeline.syncAndReturnAll();
    }

    @Redis(sharded = SHARDED)
    public List<String> getServiceObjectRemoveList(List<String> names, int size) throws Exception {
        List<String> taken = new ArrayList<String>();
        for (String name : names) {
            List<String> keys = getListFromProducer(name, size);
            // HDEL needs at least one field, so an empty take skips it.
            if (!keys.isEmpty()) {
                jedis().hdel(name + BY_SHARDED, keys.toArray(new String[keys.size()]));
            }
            taken.addAll(keys);
        }
        return taken;
    }

    /**
     * Pushes onto the queue list with no hash entry, so getValueAndRemoveKeys later maps this key
     * to null.
     */
    @Redis(sharded = SHARDED)
    public Long rpushListValue(String name, String value) throws Exception {
        return jedis().rpush(name, value);
    }

    // Takes the last num elements off the list's tail, each with its value from the hash.
    @Redis(sharded = SHARDED)
    public Map<String, Object> getValueAndRemoveKeys(String name, int num) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        // Negative indices count from the tail: with k2,k3,k4 and num 2, the range -2..-1 gives
        // k3,k4. When num exceeds the length, Redis clamps the start and the whole list is read.
        List<String> keys = jedis().lrange(name, -num, -1);
        if (keys.isEmpty()) {
            return values;
        }
        // Keeps 0..-num-1, which is everything before the taken tail, k2 in the example above.
        // When the tail was the whole list, this range is empty and Redis deletes the key.
        jedis().ltrim(name, 0, -num - 1);
        for (String key : keys) {
            values.put(key, jedis().hget(name + BY_SHARDED, key));
        }
        jedis().hdel(name + BY_SHARDED, keys.toArray(new String[keys.size()]));
        return values;
    }
}
