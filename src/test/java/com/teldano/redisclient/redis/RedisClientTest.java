/*
 * Exercises the IRedisClient methods against the Redis pools configured for Example, and each test
 * uses its own keys under the rc: prefix. clean runs after each test and deletes every rc: key
 * found on any shard, so no test depends on another's data. That includes the queue's
 * rc:qBySharded hash, because it shares the prefix.
 */
package com.teldano.redisclient.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teldano.redisclient.Example;
import com.teldano.redisclient.Example.Item;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javassist.ClassMap;

import net.sf.json.JSONObject;

import org.apache.commons.beanutils.DynaBean;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class RedisClientTest {

    private static AnnotationConfigApplicationContext context;
    private static IRedisClient client;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(Example.class);
        client = context.getBean(IRedisClient.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @After
    public void clean() {
        // getKeys asks every shard, so keys stored on any of them are found; delKey is skipped
        // when there is nothing to delete.
        List<String> keys = client.getKeys("rc:*");
        if (!keys.isEmpty()) {
            client.delKey(keys.toArray(new String[keys.size()]));
        }
    }

    private static Item item(String name, int count) {
        Item item = new Item();
        item.setName(name);
        item.setCount(count);
        return item;
    }

    @Test
    public void singleStringsAndRanges() {
        assertEquals("OK", client.setSingleString("rc:s", "hello"));
        // SETNX replies 0 on an existing key and leaves it unchanged, and 1 when it creates the
        // key.
        assertEquals(Long.valueOf(0), client.setNewString("rc:s", "kept?"));
        assertEquals(Long.valueOf(1), client.setNewString("rc:new", "set"));
        // hello plus a space and world makes 11 characters.
        assertEquals(Long.valueOf(11), client.appendSingleString("rc:s", " world"));
        // GETRANGE ends are inclusive, so characters 3 to 6 of hello world are lo w.
        assertEquals("lo w", client.getRangeString("rc:s", 3, 6));
        // there overwrites world from offset 6, and the length stays 11.
        assertEquals(Long.valueOf(11), client.setRangeString("rc:s", 6, "there"));
        assertEquals("hello there", client.getSingleString("rc:s"));
    }

    @Test
    public void objectsComeBackWithAClassOrAClassMap() {
        Item item = item("box", 2);
        item.getParts().add(item("lid", 1));
        client.setSingleObject("rc:o", item);
        // With no class, the result is a DynaBean whose properties are read by name.
        assertEquals("box", ((DynaBean) client.getSingleObject("rc:o")).get("name"));
        assertEquals(2, ((Item) client.getSingleObject("rc:o", Item.class)).getCount());
        ClassMap classMap = new ClassMap();
        // Tells json-lib to build the elements of parts as Item, so get(0) can be cast.
        classMap.put("parts", Item.class);
        Item back = (Item) client.getSingleObject("rc:o", Item.class, classMap);
        assertEquals("lid", back.getParts().get(0).getName());
        assertNull(client.getSingleObject("rc:missing", Item.class));
    }

    @Test
    public void deleteAndExpire() {
        for (int i = 0; i < 6; i++) {
            client.setSingleString("rc:d" + i, "x");
        }
        assertEquals(Long.valueOf(1), client.delKey("rc:d0"));
        // rc:d0 is already gone, so deleting five keys counts four.
        assertEquals(Long.valueOf(4), client.delKey("rc:d1", "rc:d2", "rc:d3", "rc:d4", "rc:d0"));
        assertEquals(Long.valueOf(1), client.setExpire("rc:d5"));
        // EXPIRE on a missing key replies 0.
        assertEquals(Long.valueOf(0), client.setExpire("rc:d0"));
    }

    @Test
    public void counters() {
        assertEquals(Long.valueOf(7), client.incrBy("rc:c", 7));
        assertEquals(Long.valueOf(4), client.decrBy("rc:c", 3));
    }

    @Test
    public void stringLists() {
        // rc:l does not exist yet, so RPUSHX adds nothing and the length is 0.
        assertEquals(Long.valueOf(0), client.setStringToExistList("rc:l", "a", 0));
        // a,b,c,d trimmed to its last 3 is b,c,d; pushing e and trimming again gives c,d,e.
        assertEquals(Long.valueOf(3), client.setStringToList("rc:l", Arrays.asList("a", "b", "c", "d"), 3));
        assertEquals(Long.valueOf(3), client.setStringToExistList("rc:l", "e", 3));
        assertEquals(Arrays.asList("c", "d", "e"), client.getWholeStringList("rc:l"));
        // Index 1 holds d, so x goes before it, giving c,x,d,e.
        assertEquals(Long.valueOf(4), client.insertStringToList("rc:l", 1, "before", "x"));
        // Overwrites e so the list ends in a second c, which the removal below must take by index
        // while leaving the c at index 0.
        assertEquals("OK", client.setStringByIndexToList("rc:l", 3, "c"));
        assertEquals(Arrays.asList("c", "x", "d", "c"), client.getRangeStringFromList("rc:l", 0, 3));
        assertEquals("c", client.getAndRemoveStringFromList("rc:l", 3));
        // Index 3 is now out of range.
        assertNull(client.getAndRemoveStringFromList("rc:l", 3));
        assertEquals(Arrays.asList("c", "x", "d"), client.getWholeStringList("rc:l"));
        // Removing x leaves c,d, and trimming from index 1 then leaves only d.
        assertEquals(Long.valueOf(1), client.remStringFromList("rc:l", 0, "x"));
        assertEquals("OK", client.trimList("rc:l", 1, -1));
        assertEquals("d", client.getStringByIndexFromList("rc:l", 0));
        assertEquals(Long.valueOf(1), client.getListLen("rc:l"));
    }

    @Test
    public void objectLists() {
        for (int i = 1; i <= 4; i++) {
            // Count 0 leaves the list uncapped.
            client.setObjectToList("rc:ol", item("i" + i, i), 0);
        }
        // An equal copy of i1 goes after index 0, giving i1,i1,i2,i3,i4.
        assertEquals(Long.valueOf(5), client.insertObjectToList("rc:ol", 0, "AFTER", item("i1", 1)));
        // Removal matches JSON text, so both copies of i1 go and i2,i3,i4 remains.
        assertEquals(Long.valueOf(2), client.remObjectFromList("rc:ol", 0, item("i1", 1)));
        assertEquals(3, ((Item) client.getObjectByIndexFromList("rc:ol", 1, Item.class)).getCount());
        // Index 2 holds i4; after it is removed, getListTrim takes i2 and leaves only i3.
        assertEquals("i4", ((Item) client.getAndRemoveObjectFromList("rc:ol", 2, Item.class)).getName());
        List<?> taken = client.getListTrim("rc:ol", 1, Item.class);
        assertEquals("i2", ((Item) taken.get(0)).getName());
        assertEquals(1, client.getWholeObjectList("rc:ol", Item.class).size());
    }

    @Test
    public void keysOverBothShards() {
        for (int i = 0; i < 10; i++) {
            client.setSingleString("rc:k" + i, "v" + i);
        }
        // The ten keys are spread over the shards by name, and getKeys must return all of them.
        TreeSet<String> keys = new TreeSet<String>(client.getKeys("rc:k*"));
        assertEquals(10, keys.size());
        Map<String, String> some = client.getKeysByRang("rc:k*", 3);
        assertEquals(3, some.size());
        for (Map.Entry<String, String> entry : some.entrySet()) {
            // Each value must belong to its own key, which shows each get reached the shard
            // holding that key.
            assertEquals(entry.getKey().replace("rc:k", "v"), entry.getValue());
        }
    }

    @Test
    public void batchReads() {
        client.setSingleString("rc:b1", "one");
        client.setStringToList("rc:bl", "x", 0);
        // A missing key gives null in its place.
        assertEquals(Arrays.asList("one", null), client.getListBykeys("rc:b1", "rc:b2"));
        assertEquals("[\"x\"]", client.batchGetMap("rc:bl").get("rc:bl").toString());
    }

    @Test
    public void queueWithItsIndex() throws Exception {
        // After these two calls, rc:q holds k1,k2,k3 and rc:qBySharded holds a value for each.
        client.rpushListAndSetKey("rc:q", "k1", "v1");
        Map<String, String> values = new HashMap<String, String>();
        values.put("k2", "v2");
        values.put("k3", "v3");
        client.rpushListAndSetKey("rc:q", Arrays.asList("k2", "k3"), values);
        // k4 is pushed with no hash entry, which makes the length 4.
        assertEquals(Long.valueOf(4), client.rpushListValue("rc:q", "k4"));
        // Takes k1 from the head and drops its hash entry.
        assertEquals(Arrays.asList("k1"), client.getServiceObjectRemoveList(Arrays.asList("rc:q"), 1));
        Map<String, Object> tail = client.getValueAndRemoveKeys("rc:q", 2);
        // The tail of two is k3 and k4; k4 has no hash entry, hence null.
        assertEquals("{k3=v3, k4=null}", tail.toString());
        // Asking for 5 when only k2 is left takes it and empties the list.
        assertEquals(Collections.singletonMap("k2", "v2"), client.getValueAndRemoveKeys("rc:q", 5));
        assertTrue(client.getValueAndRemoveKeys("rc:q", 5).isEmpty());
        // With the list and the hash both emptied, Redis has removed both keys.
        assertTrue(client.getKeys("rc:q*").isEmpty());
    }

    @Test
    public void aStringBesideAList() {
        // Cap 1 keeps only the latest value in rc:sl, so after the next call the list holds just
        // 7.
        client.setStringAndList("rc:sk", "6", "rc:sl", 1);
        assertEquals("OK", client.setStringAndList("rc:sk", "7", "rc:sl", 1));
        // The int 7 matches the element 7 as text; rc:sl becomes b and rc:sk is set to b.
        assertEquals(Long.valueOf(1), client.remAndSetStringToList("rc:sk", "b", "rc:sl", 7, 0));
        assertEquals(Arrays.asList("b"), client.getWholeStringList("rc:sl"));
        assertEquals("b", client.getSingleString("rc:sk"));
        Item item = item("kept", 3);
        // count and parts are dropped and the null names are skipped, which leaves only name.
        assertEquals(Long.valueOf(1), client.addObjectAndStringToList("rc:al", item, "count", null, null, "parts", 0));
        assertEquals("[{\"name\":\"kept\"}]", client.getWholeStringList("rc:al").toString());
        String json = JSONObject.fromObject(item).toString();
        // The full JSON of item is stripped the same way, so it matches the stored element.
        assertEquals(Long.valueOf(1), client.remObjectAndStringToList("rc:al", json, "count", null, null, "parts"));
    }
}
