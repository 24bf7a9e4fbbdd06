/*
 * Checks RedisAspect against live Redis servers: the pools it builds from the settings, the
 * configProperties bean taking precedence, the refusal of a pool without hostPorts, and the
 * connections its advice lends and clears around @Redis methods. The context is Example plus
 * TestBeans, which caps main at one connection. Under that cap, a connection the advice failed to
 * give back would make the next borrow fail. The tests reach the aspect's shardedJedisPoolMap and
 * createShardedJedisPool directly.
 */
package com.teldano.redisclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisAspectTest {

    /** The example's context, with a configProperties bean that lets the pool main lend one connection at a time. */
    public static class TestBeans {
        @Bean
        public Properties configProperties() {
            Properties properties = new Properties();
            properties.setProperty("main.poolConfig.maxActive", "1");
            return properties;
        }

        @Bean
        public Failing failing() {
            return new Failing();
        }

        @Bean
        public Outer outer() {
            return new Outer();
        }
    }

    /** Holds a connection of the pool other while it calls the copier, which borrows its own. */
    public static class Outer {
        @Autowired
        private Example.Copier copier;

        /**
         * copy writes nested to both pools, so this read returns nested from whichever connection
         * is current. The test expects a connection still to be current after the inner advised
         * call returns.
         */
        @Redis(sharded = "other")
        public String copyThenRead(String key, String value) {
            copier.copy(key, value);
            return RedisAspect.getCurShardedJedis().get(key);
        }
    }

    public static class Failing {
        @Redis(sharded = "main")
        public String fail() {
            throw new IllegalStateException("fails inside the advice");
        }

        @Redis(sharded = "main", shardedOther = "missing")
        public String missingPool() {
            return "reached";
        }
    }

    private static AnnotationConfigApplicationContext context;
    private static RedisAspect aspect;
    private static Example.Copier copier;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(Example.class, TestBeans.class);
        aspect = context.getBean(RedisAspect.class);
        copier = context.getBean(Example.Copier.class);
    }

    @AfterClass
    public static void stop() {
        // Borrows one connection from each pool in turn and gives it back before asking the next
        // pool.
        for (ShardedJedisPool pool : aspect.shardedJedisPoolMap.values()) {
            ShardedJedis jedis = pool.getResource();
            jedis.del("test:copy");
            pool.returnResource(jedis);
        }
        context.close();
    }

    @Test
    public void poolsAreBuiltFromTheSettingsAndLendWorkingConnections() {
        // The ports collected over both pools must together cover 6379 to 6381; which shard
        // belongs to which pool is not checked here.
        assertEquals(2, aspect.shardedJedisPoolMap.size());
        Set<Integer> ports = new TreeSet<Integer>();
        for (String name : new String[] {"main", "other"}) {
            ShardedJedis jedis = aspect.shardedJedisPoolMap.get(name).getResource();
            assertEquals("OK", jedis.set("test:copy", name));
            assertEquals(name, jedis.get("test:copy"));
            for (JedisShardInfo info : jedis.getAllShardInfo()) {
                ports.add(info.getPort());
            }
            aspect.shardedJedisPoolMap.get(name).returnResource(jedis);
        }
        assertEquals("[6379, 6380, 6381]", ports.toString());
    }

    @Test
    public void configPropertiesWinOverTheEnvironment() {
        ShardedJedisPool pool = aspect.shardedJedisPoolMap.get("main");
        ShardedJedis held = pool.getResource();
        try {
            // While held is still out, the test expects a second borrow to throw
            // JedisConnectionException; under the environment's limit of 8 it would succeed
            // instead.
            pool.getResource();
            fail("the environment's maxActive of 8 was used");
        } catch (JedisConnectionException expected) {
        } finally {
            pool.returnResource(held);
        }
    }

    @Test
    public void aPoolWithoutHostPortsIsRefused() {
        try {
            aspect.createShardedJedisPool("nowhere");
            fail();
        } catch (RuntimeException e) {
            // The message must name the missing nowhere.hostPorts setting.
            assertTrue(e.getMessage(), e.getMessage().contains("nowhere.hostPorts"));
        }
    }

    @Test
    public void theAdviceLendsBothConnectionsAndClearsThem() {
        assertEquals("copied", copier.copy("test:copy", "copied"));
        assertEquals("nested", context.getBean(Outer.class).copyThenRead("test:copy", "nested"));
        // Both lookups must be null again once the advised calls have returned on this thread.
        assertNull(RedisAspect.getCurShardedJedis());
        assertNull(RedisAspect.getCurShardedJedisOther());
    }

    @Test
    public void failuresReturnNullAndGiveTheConnectionBack() {
        Failing failing = context.getBean(Failing.class);
        // The advice is expected to swallow the exception and return null. The copy that follows
        // shows that main's single connection was given back.
        assertNull(failing.fail());
        assertEquals("after a failure", copier.copy("test:copy", "after a failure"));
        // With the pool missing, the body is expected not to run, since running it would return
        // reached.
        assertNull(failing.missingPool());
        assertEquals("after a missing pool", copier.copy("test:copy", "after a missing pool"));
        assertNull(RedisAspect.getCurShardedJedis());
    }
}
