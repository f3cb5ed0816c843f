/*
 * Gives callers Jedis connections from one lazily built sentinel pool. A static block reads the
 * master name, password and sentinel addresses from redis.properties when the class loads. The
 * first `getJedisResource` call builds the pool through `initPool`. Each later call fetches a
 * connection, authenticates it and probes it. On failure it retries once a second up to a limit.
 * Callers close each connection they get, and `close` tears the whole pool down.
 */
package com.dorritor.posadapter.gateway.redis;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

/**
 * redis 连接池
 * 注意使用jedis完毕最后释放 release 到connect
 */
public class RedisClient {
    public static final Logger logger = LoggerFactory.getLogger(RedisClient.class);

    private boolean isCreatePool = false; // 是否创建了连接池

    private static JedisSentinelPool pool = null;

    private static String MASTER_NAME = "";
    private static int timeOut = 0;
    private static Set<String> sentinels;
    private static String redisPwd = "";

    private static String Redis_Config = "redis.properties";

    /**
     * Caps the retry loop below; with its one-second sleeps this is roughly how many seconds it
     * waits.
     */
    private static int total_count = 10; //单位秒

    static {
        // If redis.sentinel.amount is missing or not a number, parseInt throws and class loading
        // fails, so no method here can run.
        sentinels = new HashSet<String>();
        MASTER_NAME = ConfigUtil.getConfig(Redis_Config, "redis.sentinel.master");
        redisPwd = ConfigUtil.getConfig(Redis_Config, "redis.connect.password");

        int sentinelAmount = Integer.parseInt(ConfigUtil.getConfig(Redis_Config, "redis.sentinel.amount"));
        // Keys are numbered from 1, so an amount of 2 reads host1/port1 and host2/port2. Identical
        // host:port pairs collapse into one set entry.
        for (int i = 1; i <= sentinelAmount; i++) {
            String hostStr = "redis.sentinel.host" + i;
            String portStr = "redis.sentinel.port" + i;
            String host = ConfigUtil.getConfig(Redis_Config, hostStr);
            String port = ConfigUtil.getConfig(Redis_Config, portStr);
            sentinels.add(host + ":" + port);
        }
    }

    //从池中获取Resource
    public static Jedis getJedisResource() {
        Jedis jedis = null;

        // This check runs without the lock; initPool checks again under synchronization, so racing
        // threads still build only one pool.
        if (pool == null) {
            initPool();
        }

        try {
            jedis = pool.getResource();
            if (StringUtils.isNotBlank(redisPwd)) {
                jedis.auth(redisPwd);
            }

            jedis.getClient().getSocket(); //防止jedis已经死了，仍然能获取到jedis，所以检测jedis是否是活的， 加快重连速度
            // Each fetch writes to this key, so a server that rejects writes lands in the catch
            // block like a dead one.
            jedis.sadd("A:Test", "write_test");  //防止测试服务器由写变成只读， 加快重连速度

        } catch (Exception e) {
            logger.info("**** warn: jedis is dead， recreate jedis  **** ");
            logger.error(e.getMessage(), e);
            // A connection that failed goes back to the pool before another is fetched.
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }

            // try_count is raised before each attempt. After the 11th failed attempt it is 11,
            // which is above total_count (10), so the loop stops. Retried connections are
            // authenticated but not probed again.
            int try_count = 0;
            while (true) {
                logger.info(" .... try_count = " + try_count);
                try_count++;
                try {
                    jedis = pool.getResource();
                    if (StringUtils.isNotBlank(redisPwd)) {
                        jedis.auth(redisPwd);
                    }
                    logger.info(" ***  warn:已再次获取到连接  *** ");
                    break;
                } catch (Exception e2) {
                    logger.error("... warn: catch block has not get valid connection, try again...");
                    logger.error(e2.getMessage(), e2);
                    if (jedis != null) {
                        jedis.close();
                        jedis = null;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        // Restores the interrupt flag and stops retrying, so the method returns
                        // null.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (try_count > total_count) {
                        logger.error("... seriously warn: 已超时" + total_count + "秒，获取不到连接");
                        break;
                    }
                }
            }
        }

        // When retries run out this is null, so callers must check it.
        return jedis;
    }

    /**
     * 获取连接池配置
     */
    private static JedisPoolConfig getPoolConfig() {
        JedisPoolConfig jedisConfig = null;

        // A missing pool key gives parseInt a null and throws NumberFormatException out of
        // initPool.
        int maxTotal = Integer.parseInt(ConfigUtil.getConfig(Redis_Config, "redis.pool.maxTotal"));
        int maxIdle = Integer.parseInt(ConfigUtil.getConfig(Redis_Config, "redis.pool.maxIdle"));
        int maxWait = Integer.parseInt(ConfigUtil.getConfig(Redis_Config, "redis.pool.maxWait"));


        if (jedisConfig == null) {
            jedisConfig = new JedisPoolConfig();

            jedisConfig.setMaxTotal(maxTotal);   // 最大连接数
            jedisConfig.setMaxIdle(maxIdle);     // 最大空闲数
            // Here maxWait is in milliseconds.
            jedisConfig.setMaxWaitMillis(maxWait); //最大超时时间  单位：毫秒
        }
        return jedisConfig;
    }

    //创建连接池
    public static synchronized void initPool() {
        // Needed because getJedisResource checks pool outside the lock.
        if (pool == null) {
            logger.info("...  create initPool ....");
            pool = new JedisSentinelPool(MASTER_NAME, sentinels, getPoolConfig(), timeOut);
        }
    }


    public static void close() {
        //销毁连接池里所有的对象
        if (pool != null) {
            // Ends the pool's connections before closing it.
            pool.destroy();
            pool.close();
            System.out.println("### 销毁线程池");
        }
    }


    public static void main(String[] args) throws InterruptedException {

        // Prints the connection, then returns it to the pool with close.
        Jedis jedis = getJedisResource();
        System.out.println("... jedis is " + jedis);

        jedis.close();

    }
}
