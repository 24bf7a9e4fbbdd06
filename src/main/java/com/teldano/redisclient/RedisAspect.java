/*
 * Builds one ShardedJedisPool per name in the comma-separated "shardeds" property at startup, and
 * wraps every Redis-annotated method so that it runs with a borrowed connection. The connection,
 * and an optional second one, are placed in thread-locals that the method reads through the static
 * getters, and they go back to their pools afterwards. Settings come from a "configProperties"
 * bean when present, otherwise from the Spring Environment. Spring runs the aware setters before
 * afterPropertiesSet, so both sources are ready when the pools are built. Any failure inside an
 * advised call is logged and becomes a null return.
 */
package com.teldano.redisclient;

import com.teldano.extspring.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Hashing;
import redis.clients.util.Sharded;

@Aspect
@Component
public class RedisAspect implements InitializingBean, ApplicationContextAware, EnvironmentAware {

    private Log logger = LogFactory.getLog(this.getClass());

    private String shardeds;
    /**
     * Keyed by shard name. An annotation naming a shard that is not here gives a null pool, whose
     * NullPointerException is caught below, so the call returns null.
     */
    protected Map<String, ShardedJedisPool> shardedJedisPoolMap = new HashMap<String, ShardedJedisPool>();

    /**
     * These are per-thread slots, so the advised method reaches its borrowed connection through
     * getCurShardedJedis without taking a parameter. After every advised call, finally puts back
     * what both held before it: the enclosing advised call's connections, or nothing.
     */
    private static ThreadLocal<ShardedJedis> shardedJedises = new ThreadLocal<ShardedJedis>();
    private static ThreadLocal<ShardedJedis> shardedJedisesOther = new ThreadLocal<ShardedJedis>();

    /**
     * Stays empty when no configProperties bean exists, so every lookup falls through to the
     * Environment.
     */
    private Properties properties = new Properties();
    private Environment environment;
    /**
     * Gives the connection of the innermost advised call running on this thread, or null outside
     * any advised call.
     */
    public static ShardedJedis getCurShardedJedis() {
        return shardedJedises.get();
    }
    public static ShardedJedis getCurShardedJedisOther() {
        return shardedJedisesOther.get();
    }
    //超时时间缺省设置值
    protected int JEDIS_TIMEOUT = 100;
    protected int DEFAULT_POOL_CONFIG_maxActive = 50;
    protected int DEFAULT_POOL_CONFIG_maxIdle = 5;
    protected int DEFAULT_POOL_CONFIG_maxWait = 100;
    protected boolean DEFAULT_POOL_CONFIG_testOnBorrow = false;

    @Around("@annotation(com.teldano.redisclient.Redis)")
    public Object preAndRelResource(ProceedingJoinPoint joinpoint) {
        MethodSignature methodSignature = (MethodSignature) joinpoint.getSignature();
        Method method = methodSignature.getMethod();
        Redis redisAnnotation = method.getAnnotation(Redis.class);
        String sharded = redisAnnotation.sharded();
        String shardedOther = redisAnnotation.shardedOther();
        ShardedJedis shardedJedis = null;
        ShardedJedis shardedJedisOther = null;
        // Saved so that a nested advised call can restore the outer call's connections in finally,
        // rather than clearing them.
        ShardedJedis outerShardedJedis = shardedJedises.get();
        ShardedJedis outerShardedJedisOther = shardedJedisesOther.get();
        ShardedJedisPool pool = null;
        ShardedJedisPool poolOther = null;
        try {
            pool = shardedJedisPoolMap.get(sharded);
            shardedJedis = pool.getResource();
            // Returning here skips proceed, so the target method does not run at all.
            if (shardedJedis == null) {
                logger.error("Get redis shardedJedis resource is null");
                return null;
            }

            // Must be set before proceed, because the advised method fetches its connection
            // through getCurShardedJedis.
            shardedJedises.set(shardedJedis);
            if (StringUtils.isNotEmpty(shardedOther)) {
                poolOther = shardedJedisPoolMap.get(shardedOther);
                shardedJedisOther = poolOther.getResource();
                if (shardedJedisOther == null) {
                    logger.error("Get redis shardedJedisOther resource is null");
                    return null;
                }

                shardedJedisesOther.set(shardedJedisOther);
            }

            Object returnValue = joinpoint.proceed();
            if (null != shardedJedis) {
                pool.returnResource(shardedJedis);
            }
            if (null != shardedJedisOther) {
                poolOther.returnResource(shardedJedisOther);
            }
            return returnValue;

        } catch (Throwable e) {
            logger.error("Access cache error:");
            logger.error(e.getMessage(), e);
            // A JedisException goes back as broken so that the pool discards the connection; other
            // errors return it for reuse.
            if (e instanceof JedisException) {
                //JedisResource标记破损返回pool
                if (null != shardedJedis) {
                    pool.returnBrokenResource(shardedJedis);
                }
                if (null != shardedJedisOther) {
                    poolOther.returnBrokenResource(shardedJedisOther);
                }
                return null;
            } else {
                if (null != shardedJedis) {
                    pool.returnResource(shardedJedis);
                }
                if (null != shardedJedisOther) {
                    poolOther.returnResource(shardedJedisOther);
                }
                return null;
            }
        } finally {
            // Runs on every path, including the early null returns, so this thread never keeps a
            // connection from a finished call.
            shardedJedises.set(outerShardedJedis);
            shardedJedisesOther.set(outerShardedJedisOther);
            logger.debug("after aop process");
        }
    }

    /**
     * Reads "<sharded>.hostPorts" and the optional timeout and pool settings, builds the pool, and
     * registers it in shardedJedisPoolMap; calling again with the same name replaces the earlier
     * entry.
     */
    public ShardedJedisPool createShardedJedisPool(String sharded) {
        ShardedJedisPool shardedJedisPool = null;
        String hostPortsStr = getProperty(sharded + ".hostPorts");
        if(StringUtils.isEmpty(hostPortsStr)){
            // Thrown during afterPropertiesSet, this stops the bean, and with it the context, from
            // starting.
            throw  new RuntimeException("sharded:"+sharded + ".hostPorts in application.properties is null");
        }
        int timeOut = JEDIS_TIMEOUT;
        try {
            // An absent property makes parseInt throw NumberFormatException, which is ignored, so
            // timeOut stays at 100.
            timeOut = Integer.parseInt(getProperty(sharded + ".timeOut"));
        } catch (Exception e) {

        }
        int maxActive = DEFAULT_POOL_CONFIG_maxActive;
        try {
            maxActive = Integer.parseInt(getProperty(sharded + ".poolConfig.maxActive"));
        } catch (Exception e) {

        }
        int maxIdle = DEFAULT_POOL_CONFIG_maxIdle;
        try {
            maxIdle = Integer.parseInt(getProperty(sharded + ".poolConfig.maxIdle"));
        } catch (Exception e) {

        }
        int maxWait = DEFAULT_POOL_CONFIG_maxWait;
        try {
            maxWait = Integer.parseInt(getProperty(sharded + ".poolConfig.maxWait"));
        } catch (Exception e) {

        }

        boolean testOnBorrow = DEFAULT_POOL_CONFIG_testOnBorrow;
        try {
            // parseBoolean never throws: an absent value or any text other than "true" gives
            // false, whatever the default is.
            testOnBorrow = Boolean.parseBoolean(getProperty(sharded + ".poolConfig.testOnBorrow"));
        } catch (Exception e) {

        }

        logger.debug("Prepare to do initJedisPool");
        List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
        // Entries split as host:port, e.g. "hostA:6379,:6380" yields one shard, because the empty
        // host is skipped. An entry without ':' or with a non-numeric port throws out of this
        // method.
        String[] hostPorts = hostPortsStr.split(",");
        for (String hostPort : hostPorts) {
            String[] hostPortParts = hostPort.split(":");
            String host = hostPortParts[0];
            Integer port = Integer.parseInt(hostPortParts[1]);
            if (StringUtils.isNotEmpty(host) && port != null && port > 0) {
                // A timeout of zero or less falls back to JedisShardInfo's own default timeout.
                if (timeOut > 0){
                    shards.add(new JedisShardInfo(host, port, timeOut));
                }else{
                    shards.add(new JedisShardInfo(host, port));
                }

            }
        }

        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        //连接池中的最大连接数
        if (maxActive > 0) {
            jedisPoolConfig.setMaxActive(maxActive);
        }
        //连接池中最多空闲maxIdle个连接
        if (maxIdle > 0) {
            jedisPoolConfig.setMaxIdle(maxIdle);
        }
        // 最大请求等待时间,超过等待直接抛出JedisConnectionException
        if (maxWait > 0) {
            jedisPoolConfig.setMaxWait(maxWait);
        }
        // 从池中取链接前是否检查链接，会有性能影响(每次都会执行一次ping 返回PONG)
        if (testOnBorrow) {
            jedisPoolConfig.setTestOnBorrow(testOnBorrow);
        }
        // Murmur hashing with the default key-tag pattern sends keys that share a {tag} to the
        // same shard.
        shardedJedisPool = new ShardedJedisPool(jedisPoolConfig, shards, Hashing.MURMUR_HASH,
                Sharded.DEFAULT_KEY_TAG_PATTERN);
        shardedJedisPoolMap.put(sharded, shardedJedisPool);
        logger.debug("finished initJedisPool");

        return shardedJedisPool;
    }


    /**
     * A value that is missing or empty in properties is looked up in the Environment instead.
     */
    protected String getProperty(String key) {
        String value = properties.getProperty(key);
        if(StringUtils.isEmpty(value)){
            return environment.getProperty(key);
        }
        return value;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        shardeds = getProperty("shardeds");
        if(StringUtils.isNotEmpty(shardeds)){
            // Names are not trimmed, so "a, b" looks up " b.hostPorts".
            for (String sharded : shardeds.split(",")) {
                logger.info("sharded:" + sharded+" begin create...");
                createShardedJedisPool(sharded);
                logger.info("sharded:" + sharded+" create success");
            }
        }

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        try {
            // If no configProperties bean exists, the exception is ignored and properties keeps
            // its empty instance.
            properties = applicationContext.getBean("configProperties", Properties.class);
        } catch (Exception e) {
        }
    }

    @Override
    public void setEnvironment(final Environment environment) {
        this.environment = environment;
    }

}
