package com.teldano.redisclient;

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
            RedisAspect.getCurShardedJedisOther().set(key, RedisAspect.getCurShardedJedis().get(key));
            return RedisAspect.getCurShardedJedisOther().get(key);
        }
    }

    public static void main(String[] args) {
        String key = args.length > 0 ? args[0] : "example:key";
        String value = args.length > 1 ? args[1] : "hello";
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class);
        try {
            System.out.println("copy " + key + " from main to other: " + context.getBean(Copier.class).copy(key, value));
        } finally {
            context.close();
        }
    }
}
