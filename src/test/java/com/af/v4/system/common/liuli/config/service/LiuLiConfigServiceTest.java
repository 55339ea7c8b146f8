/*
 * Builds a Spring context from LiuLiExample against local Redis and an in-process LiuLiStubServer
 * that answers both the config centre and the af-system URLs, then checks where LiuLiConfigService
 * finds configs. In prod that is the centre first, then its local cache, then Redis and af-system;
 * in dev it asks the centre on every call and stores nothing. It also checks parent-namespace
 * fallback, listing, missing configs, uncompiled native configs and cache-clear messages.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import example.LiuLiExample;
import stub.LiuLiStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 按示例的方式建立Spring上下文，连接 127.0.0.1:6379 的Redis与进程内的替身服务器
 */
class LiuLiConfigServiceTest {

    private static JSONObject namespaces;
    private static LiuLiStubServer stub;
    private static String url;

    private AnnotationConfigApplicationContext context;
    private String org;
    private String env;

    @BeforeAll
    static void startStub() throws Exception {
        JSONObject configs = new JSONObject(Files.readString(Path.of("stubs/configs.json")));
        // This is the very JSONObject the server answers from, so tests that edit it change the
        // centre's replies and must undo the edit.
        namespaces = configs.getJSONObject("namespaces");
        // Port 0 lets the system pick a free port, which getPort reads back for url.
        stub = new LiuLiStubServer(0, configs);
        url = "http://127.0.0.1:" + stub.getPort();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @AfterEach
    void closeContext() {
        context.close();
    }

    private LiuLiConfigService start(String env) {
        this.env = env;
        // A fresh random org per test keeps cache keys, Redis entries and af-system copies of
        // different tests apart.
        org = "test-" + UUID.randomUUID();
        context = new AnnotationConfigApplicationContext();
        // Added first so these values win over the example properties file; the centre URL and the
        // af-system Feign client both point at the same server.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "liuli.org-name", org, "spring.profiles.active", env, "liuli.cloud-url", url,
                "spring.cloud.openfeign.client.config.af-system.url", url)));
        context.register(LiuLiExample.class);
        context.refresh();
        return context.getBean(LiuLiConfigService.class);
    }

    private RBucket<String> redisValue(String configName) {
        // Reads the raw Redis entry under the service's own cache key for namespace demo-app and
        // the current env.
        return context.getBean(RedissonClient.class).getBucket(
                LiuLiConfigService.getConfigCacheKey(org, "demo-app", env, configName), StringCodec.INSTANCE);
    }

    private static JSONObject centreConfigs(String namespace) {
        return namespaces.getJSONObject(namespace).getJSONObject("configs");
    }

    @Test
    void prodGetsFromCentreThenLocalCacheRedisAndAfSystem() {
        LiuLiConfigService service = start("prod");
        // The first get compiles the CRUD config, adds $globalProp with the org as tenantAlias and
        // stores the result in Redis.
        JSONObject config = service.get("userCrud");
        assertTrue(config.has("queryParamsMap"));
        assertEquals(org, config.getJSONObject("$globalProp").getString("tenantAlias"));
        assertTrue(redisValue("userCrud").isExists());

        // With the config gone from the centre, later gets can only succeed from caches or the
        // af-system copy.
        Object removed = centreConfigs("demo-app").remove("userCrud");
        try {
            assertEquals(config.toString(), service.get("userCrud").toString());
            // Clearing the local cache and deleting the Redis entry leaves af-system as the only
            // source, and that read is expected to refill Redis.
            LiuLiConfigService.getLiuliConfigLocalCache().clear();
            context.getBean(RedisService.class).set(redisValue("userCrud").getName(), null);
            assertFalse(redisValue("userCrud").isExists());
            assertEquals(config.toString(), service.get("userCrud").toString());
            assertTrue(redisValue("userCrud").isExists());
        } finally {
            // Puts the centre data back for the other tests.
            centreConfigs("demo-app").put("userCrud", removed);
        }
    }

    @Test
    void getFallsBackToParentButGetBySelfDoesNot() {
        LiuLiConfigService service = start("prod");
        // siteSetting exists only in parent namespace demo-base, so getBySelf finds nothing while
        // get finds it there.
        assertNull(service.getBySelf("siteSetting"));
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        JSONObject config = service.get("siteSetting");
        assertEquals("琉璃示例", config.getString("title"));
        assertEquals("demo-base", config.getJSONObject("$globalProp").getString("namespaceName"));
    }

    @Test
    void getAllMapsNamesToContents() {
        JSONObject all = start("prod").getAll();
        assertEquals("琉璃示例", all.getJSONObject("siteSetting").getString("title"));
        assertEquals("t_user u", all.getJSONObject("userCrud").getString("tableName"));
    }

    @Test
    void missingConfigGivesNullOrThrows() {
        LiuLiConfigService service = start("prod");
        // With true, a missing config throws 404 and the message names it; without it, get gives
        // null and nothing is written to Redis.
        ServiceException e = assertThrows(ServiceException.class, () -> service.get("nope", true));
        assertEquals(404, e.getCode());
        assertTrue(e.getMessage().contains("nope"));
        assertNull(service.get("nope"));
        assertFalse(redisValue("nope").isExists());
    }

    @Test
    void nativeConfigIsNotPrecompiled() {
        LiuLiConfigService service = start("prod");
        // The native config comes back as stored in the centre, with column and without the
        // queryParamsMap that get compiles.
        JSONObject config = service.getNativeConfigByRequest("userCrud");
        assertTrue(config.has("column"));
        assertFalse(config.has("queryParamsMap"));
        assertTrue(service.get("userCrud").has("queryParamsMap"));
    }

    @Test
    void removeCachePublishesClearMessages() throws Exception {
        LiuLiConfigService service = start("prod");
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Subscribes before the removals, since Redis pub/sub does not keep messages published
        // before a subscriber exists.
        context.getBean(RedissonClient.class).getTopic("Topic_LiuLi_ClearCache", StringCodec.INSTANCE)
                .addListener(String.class, (channel, message) -> messages.add(message));
        // Each removal is expected to publish one JSON message holding namespaceName, configName
        // and environment.
        service.removeCache("demo-app", "prod", "userCrud");
        service.removeCacheKeys("demo-app", "dev", List.of("siteSetting"));

        // 监听器回调的先后不保证与发布顺序一致
        JSONObject received = new JSONObject();
        for (int i = 0; i < 2; i++) {
            // poll gives null after 5 seconds, so a missing message fails the test instead of
            // blocking it.
            JSONObject message = new JSONObject(messages.poll(5, TimeUnit.SECONDS));
            assertEquals("demo-app", message.getString("namespaceName"));
            received.put(message.getString("configName"), message.getString("environment"));
        }
        assertEquals(Map.of("userCrud", "prod", "siteSetting", "dev"), received.toMap());
    }

    @Test
    void devAsksTheCentreEveryTimeAndStoresNothing() {
        LiuLiConfigService service = start("dev");
        assertEquals("琉璃示例", service.get("siteSetting").getString("title"));
        JSONObject content = centreConfigs("demo-base").getJSONObject("siteSetting").getJSONObject("content");
        content.put("title", "changed");
        // In dev each get asks the centre again, so the edited title shows at once.
        try {
            assertEquals("changed", service.get("siteSetting").getString("title"));
        } finally {
            content.put("title", "琉璃示例");
        }
        assertFalse(redisValue("siteSetting").isExists());
        // Asks af-system directly: in dev no copy is expected there, so data has no content.
        JSONObject stored = new JSONObject(RestTools.post(url + "/logic/getLiuLiConfig", new JSONObject()
                .put("tenantName", org).put("namespaceName", "demo-app").put("environment", "dev").put("configName", "siteSetting")));
        assertFalse(stored.getJSONObject("data").has("content"));
    }
}
