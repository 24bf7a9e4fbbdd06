/*
 * Marks a method whose calls RedisAspect wraps, naming the pool to borrow from and an optional
 * second one.
 */
package com.teldano.redisclient;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
/**
 * 配置需要连接到redis的key
 *
 */
public @interface Redis {
    String sharded() ;

    // Left empty, no second connection is borrowed.
    String shardedOther() default "";
}
