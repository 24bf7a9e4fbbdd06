/*
 * Boots a Spring context holding the library's components and runs a short tour. First Copier
 * writes through two pools within one advised call; then the IRedisClient bean stores a string, a
 * JSON object, a capped list and a counter under keys built from the first argument, and finally
 * deletes them. proxyTargetClass makes Spring proxy classes, which Copier needs because it
 * implements no interface. Results go to standard output, and the context is closed even when a
 * step throws.
 */
package com.teldano.redisclient;

import com.teldano.redisclient.redis.IRedisClient;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

/**
 * What an application writes to use the library: a component scan of com.teldano.redisclient,
 * class proxies, and the settings of its pools.
 */
@Configuration
@ComponentScan("com.teldano.redisclient")
@EnableAspectJAutoProxy(proxyTargetClass = true)
@PropertySource("classpath:application.properties")
public class Example {

    @Component
    public static class Copier {
        /**
         * Stores value under key in the pool main, then copies what main holds there to the pool
         * other and returns what other holds.
         */
        @Redis(sharded = "main", shardedOther = "other")
        public String copy(String key, String value) {
            RedisAspect.getCurShardedJedis().set(key, value);
            // The value is read back from main rather than taken from the argument, so the reply
            // shows what main actually stored.
            RedisAspect.getCurShardedJedisOther().set(key, RedisAspect.getCurShardedJedis().get(key));
            return RedisAspect.getCurShardedJedisOther().get(key);
        }
    }

    /**
     * json-lib builds and reads beans through these getters and setters and the implicit
     * no-argument constructor. parts starts empty, so a new Item serializes it as an empty array
     * rather than null.
     */
    public static class Item {
        private String name;
        private int count;
        private List<Item> parts = new ArrayList<Item>();

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public List<Item> getParts() { return parts; }
        public void setParts(List<Item> parts) { this.parts = parts; }
    }

    public static void main(String[] args) {
        String key = args.length > 0 ? args[0] : "example:key";
        String value = args.length > 1 ? args[1] : "hello";
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class);
        try {
            // copy leaves key holding value in both pools; the next call overwrites main's copy
            // with value plus an exclamation mark.
            System.out.println("copy " + key + " from main to other: " + context.getBean(Copier.class).copy(key, value));
            IRedisClient client = context.getBean(IRedisClient.class);
            System.out.println("setSingleString: " + client.setSingleString(key, value + "!"));
            System.out.println("getSingleString: " + client.getSingleString(key));
            Item item = new Item();
            item.setName(value);
            item.setCount(args.length);
            client.setSingleObject(key + ":item", item);
            Item back = (Item) client.getSingleObject(key + ":item", Item.class);
            System.out.println("object round trip: " + back.getName() + " x" + back.getCount());
            // Five pushes capped at 3 leave value3, value4, value5.
            for (int i = 1; i <= 5; i++) {
                client.setStringToList(key + ":list", value + i, 3);
            }
            System.out.println("list capped at 3: " + client.getWholeStringList(key + ":list"));
            // With no earlier counter, incrBy gives 5 and decrBy then gives 3.
            System.out.println("counter: " + client.incrBy(key + ":counter", 5) + ", " + client.decrBy(key + ":counter", 2));
            // Counts only the keys that existed in main, which is 4 after a clean run; the copy in
            // other is left in place.
            System.out.println("deleted: " + client.delKey(key, key + ":item", key + ":list", key + ":counter"));
        } finally {
            context.close();
        }
    }
}
