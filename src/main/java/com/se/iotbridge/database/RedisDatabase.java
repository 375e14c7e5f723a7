package com.se.iotbridge.database;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.redis.client.Redis;
import io.vertx.redis.client.RedisAPI;

import java.util.List;

/**
 * The bridge's Redis, reached at a connection string such as redis://localhost:6379.
 */
public class RedisDatabase {
    private final RedisAPI redisAPI;

    public RedisDatabase(Vertx vertx, String connectionString) {
        this.redisAPI = RedisAPI.api(Redis.createClient(vertx, connectionString));
    }

    /**
     * Hands over the field's value, or null when it is absent or the command fails.
     */
    public void nativeHget(String key, String field, Handler<String> handler) {
        redisAPI.hget(key, field).onComplete(ar ->
                handler.handle(ar.succeeded() && ar.result() != null ? ar.result().toString() : null));
    }

    /**
     * Hands over true when the field is set, false when the command fails.
     */
    public void nativeHset(String key, String field, String value, Handler<Boolean> handler) {
        redisAPI.hset(List.of(key, field, value)).onComplete(ar -> handler.handle(ar.succeeded()));
    }
}
