/*
 * Wraps a Redisson client so that every value lives in Redis as plain text through StringCodec.
 * set stores an object's toString text and get parses it back with new JSONObject, so only
 * JSON-object text round-trips; anything else makes get throw. syncLock runs a supplier while
 * holding a distributed lock named after the key, and getTopic gives string-coded pub/sub topics.
 */
package com.af.v4.system.common.redis;

import org.json.JSONObject;
import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.stereotype.Component;

import java.util.function.Supplier;

/**
 * Redis操作：以JSON文本存取值、分布式锁、发布订阅主题
 */
@Component
public class RedisService {

    private static final String LOCK_SUFFIX = "_lock";

    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public JSONObject get(String key) {
        String value = bucket(key).get();
        return value != null ? new JSONObject(value) : null;
    }

    /**
     * 保存值的JSON文本，文本为null时删除该key
     */
    public void set(String key, Object value) {
        String text = value != null ? value.toString() : null;
        // A null value deletes the key, so a later get returns null instead of stale text.
        if (text == null) {
            bucket(key).delete();
        } else {
            bucket(key).set(text);
        }
    }

    public <T> T syncLock(String key, Supplier<T> supplier) {
        RLock lock = redissonClient.getLock(key + LOCK_SUFFIX);
        // lock() blocks until the lock is held; the finally releases it even when the supplier
        // throws.
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    public RTopic getTopic(String name) {
        return redissonClient.getTopic(name, StringCodec.INSTANCE);
    }

    private RBucket<String> bucket(String key) {
        return redissonClient.getBucket(key, StringCodec.INSTANCE);
    }
}
