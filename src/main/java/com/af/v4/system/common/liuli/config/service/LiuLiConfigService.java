/*
 * Resolves named configuration objects for the current tenant, application namespace and
 * environment through layered lookups: a process-wide LRU map, then Redis, then a remote logic
 * service on af-system, and finally an HTTP call to a central config server. The public get
 * overloads nest these steps as callbacks, so each layer runs only when the one before it yields
 * nothing. Everything after the first cache check runs inside redisService.syncLock on the cache
 * key. Results fetched from the center are written back to the caches and to af-system. In DEV the
 * Redis, af-system and write-back steps are skipped.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.LRUCache;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LiuLiConfigService {

    /**
     * Config name used to fetch every config of the namespace at once; getConfigByRequest leaves
     * configName out of the request for it and keeps the whole response data as the content.
     */
    public static final String NAMESPACE_CONFIGS_KEY = "_nameSpaceGroup_";

    /**
     * 本地缓存<BR />
     * key:配置缓存key（租户_命名空间_环境_配置名）<BR />
     * val:配置内容（json对象）<BR />
     */
    private static final LRUCache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(200);

    /**
     * Appended to liuLiUtil.getCloudUrl() to form the center endpoint.
     */
    private static final String GET_CONFIG_PATH = "/af-liuli/logic/openapi/getConfigByClient";
    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);
    /**
     * Static, so it is shared by all instances; the constructor assigns it and getConfigByCache
     * builds keys from it.
     */
    private static EnvType envType = null;
    private final LiuLiUtil liuLiUtil;
    private final ApplicationUtils applicationUtils;
    private final RedisService redisService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    public LiuLiConfigService(LiuLiUtil liuLiUtil, ApplicationUtils applicationUtils, RedisService redisService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        // Each construction overwrites the shared static value.
        envType = applicationUtils.getEnvType();
    }

    /**
     * Example: tenant "t1", namespace "app", environment "prod", name "db" gives
     * "LiuLiConfigCache@t1_app_prod_db". The same key is used for the local map, Redis and the
     * syncLock.
     */
    public static String getConfigCacheKey(String tenantName, String namespaceName, String environment, String configName) {
        return "LiuLiConfigCache@" + tenantName + "_" + namespaceName + "_" + environment + "_" + configName;
    }

    /**
     * Returns the shared map itself, so callers can read or evict entries directly.
     */
    public static LRUCache<String, JSONObject> getLiuliConfigLocalCache() {
        return LIULI_CONFIG_LOCAL_CACHE;
    }

    public JSONObject get(String configName) {
        return get(configName, false);
    }

    /**
     * 仅从本命名空间获取配置
     *
     * @param configName 配置名
     */
    public JSONObject getBySelf(String configName) {
        // Passes shouldGetConfigByParent false so the center request covers only this namespace; a
        // miss returns null instead of throwing.
        return get(configName, false, false);
    }

    /**
     * 获取所有的配置，不存在时返回空json对象 {}
     */
    public JSONObject getAll() {
        return getAll(false);
    }

    /**
     * 流程:
     * <ol>
     *     <li>获取缓存</li>
     *     <li>缓存不存在时，分布式锁锁定缓存key</li>
     *     <li>二次获取缓存（multi-check，避免无缓存时多线程依次执行数据库逻辑）</li>
     *     <li>(上面步骤有任一获取到缓存时，返回 并 放入本地缓存)</li>
     *     <li>获取数据库</li>
     *     <li>(数据库有记录，放入本地缓存，并返回对应配置)</li>
     *     <li>请求中心</li>
     *     <li>(复写数据库、缓存，返回)</li>
     * </ol>
     *
     * @param configName                      配置名
     * @param isThrowExceptionOnConfigNotFound 找不到配置时是否抛出异常
     * @param shouldGetConfigByParent         是否从父枢纽获取配置
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound, Boolean shouldGetConfigByParent) {
        // Guards against null before any cache key is built from the name.
        if (configName == null) {
            LOGGER.error("配置名不能为null");
            return null;
        }

        // On a miss, the key handed back by getConfigByCache is the one locked. Inside the lock
        // the cache is checked again, so threads that waited reuse the value the first thread
        // stored instead of repeating the remote calls. The request step runs with isPrecompile
        // true, so its result is cached and persisted.
        JSONObject configInfo = getConfigByCache(configName, key -> redisService.syncLock(key, () ->
                getConfigByCache(configName, key2 ->
                        getConfigByDatabase(configName, () ->
                                getConfigByRequest(configName, shouldGetConfigByParent, result -> {
                                    // In non-throwing mode the miss is cached as the
                                    // EmptyJSONObject marker. Later lookups then hit the cache and
                                    // return null without calling the center again, unless the
                                    // entry is evicted. In DEV, addCache returns early, so nothing
                                    // is stored.
                                    if (!isThrowExceptionOnConfigNotFound) {
                                        LOGGER.info("获取配置失败，相关信息：{}", result);
                                        String tenantName = applicationUtils.getOrgName();
                                        String namespaceName =  applicationUtils.getApplicationName();
                                        String environment = applicationUtils.getEnvType().getValue();
                                        addCache(tenantName, namespaceName, environment, configName, EmptyJSONObject.SELF);
                                        return null;
                                    }
                                    throw new ServiceException(result.getMsg(), result.getCode());
                                }, true))
                        )
                )
        );
        // Returns a copy parsed from the cached object's text, so callers cannot mutate cached
        // entries. The marker must be excluded first, because its toString returns null.
        return configInfo != null && !(configInfo instanceof EmptyJSONObject) ? new JSONObject(configInfo.toString()) : null;
    }

    /**
     * @param configName                      配置名
     * @param isThrowExceptionOnConfigNotFound 找不到配置时是否抛出异常
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound) {
        // Defaults to also consulting the parent hub.
        return get(configName, isThrowExceptionOnConfigNotFound, true);
    }

    /**
     * 获取所有的配置，不存在时返回空json对象 {}
     *
     * @param isThrowExceptionOnConfigNotFound 找不到配置时是否抛出异常
     */
    public JSONObject getAll(Boolean isThrowExceptionOnConfigNotFound) {
        // Expects the aggregate entry to hold a "value" array of {name, content} items. Example:
        // value [{"name":"a","content":{"x":1}}] yields {"a":{"x":1}}. The $globalProp and
        // $configProp keys added to the aggregate are not carried into the result.
        JSONObject allConfig = get(NAMESPACE_CONFIGS_KEY, isThrowExceptionOnConfigNotFound);
        if (allConfig == null) {
            return new JSONObject();
        }
        JSONArray configs = allConfig.getJSONArray("value");
        JSONObject result = new JSONObject();
        configs.forEach(value -> {
            JSONObject valueObj = (JSONObject) value;
            result.put(valueObj.getString("name"), valueObj.getJSONObject("content"));
        });
        return result;
    }

    /**
     * In DEV only the local map is read; Redis is not consulted.
     */
    private JSONObject getConfigByCache(String configName, Function<String, JSONObject> notFoundFun) {
        String tenantName = applicationUtils.getOrgName();
        String namespaceName = applicationUtils.getApplicationName();
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, envType.getValue(), configName);
        JSONObject configContent = LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);
        if (envType != EnvType.DEV && configContent == null) {
            configContent = redisService.get(configCacheKey);
            LOGGER.debug("通过redis获取琉璃配置[{}]：{}", configName, configContent);
            if (configContent != null) {
                // Promotes a Redis hit into the local map so the next lookup stays in-process.
                LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
            }
        }
        // The fallback receives the cache key, which the outer call uses as its lock key.
        return configContent != null ? configContent : notFoundFun.apply(configCacheKey);
    }

    private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun) {
        // DEV goes straight to the next step.
        if (envType == EnvType.DEV) {
            return notFoundFun.get();
        }
        String tenantName = applicationUtils.getOrgName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);

        try {
            // Catching Throwable means any failure of the af-system call, including Errors, only
            // logs and falls through to the center request.
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            R<Object>  result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
            if(result.getCode() != 200) {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            } else {
                JSONObject response = result.parseResponseJson();
                LOGGER.debug("通过数据库获取琉璃配置[{}]：{}", configName, response);
                // The stored content is expected as a JSON string under data.content; if it is
                // absent, the lookup falls through.
                String contentStr = response.getJSONObject("data").optString("content", null);
                if(contentStr != null) {
                    JSONObject content = new JSONObject(contentStr);
                    // Caches the parsed content under the same key, so the next lookup stops at
                    // the cache.
                    addCache(tenantName, namespaceName, environment, configName, content);
                    return content;
                }
            }
        }catch (Throwable e){
            LOGGER.error( "af-system服务请求失败:{}", e.getMessage());
        }

        return notFoundFun.get();
    }

    private JSONObject getConfigByRequest(String configName, Boolean shouldGetConfigByParent, Function<R<JSONObject>, JSONObject> notFoundFun, Boolean isPrecompile) {
        String tenantName = applicationUtils.getOrgName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();
        // False only for the aggregate key; it decides both the request parameters and how the
        // content is picked from the response.
        boolean hasConfigName = !Objects.equals(configName, LiuLiConfigService.NAMESPACE_CONFIGS_KEY);
        JSONObject params = new JSONObject();
        params.put("tenantUUID", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("shouldGetConfigByParent", shouldGetConfigByParent);
        if (hasConfigName) {
            params.put("configName", configName);
        }

        String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        String cloudConfig = RestTools.post(requestPath, params);
        LOGGER.debug("通过琉璃中心获取配置[{}]：{}", configName, cloudConfig);
        // The response body is wrapped into R, and only code 200 is treated as found.
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));
        if (result.getCode() == 200) {
            JSONObject data = result.getData();
            JSONObject content;
            if (hasConfigName) {
                if(isPrecompile) {
                    // Prefers the server-supplied precompiled realContent. Without it, the raw
                    // content is parsed locally by the ConfigParser for the declared type.
                    content = data.optJSONObject("realContent");
                    if (content == null) {
                        LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                        content = ConfigParser.build(type).parse(data.getJSONObject("content"));
                    }
                }else {
                    // Raw, unparsed content, used by getNativeConfigByRequest.
                    content = data.getJSONObject("content");
                }
            } else {
                content = data;
            }

            // Missing metadata becomes the literal string "null" rather than JSON null.
            String module = data.optString("module", "null");
            String version = data.optString("version", "null");
            JSONObject tenant = data.optJSONObject("tenant");
            JSONObject namespace = data.optJSONObject("namespace");
            // Metadata is overwritten on every fetch and stored with the content, so it also
            // appears in cached and persisted copies.
            content.put("$globalProp", new JSONObject()
                    .put("module", module)
                    .put("environment", environment)
                    .put("version", version)
                    .put("namespaceName", namespace != null ? namespace.getString("f_namespace_name") : "null")
                    .put("tenantAlias", tenant != null ? tenant.getString("f_tenant_uuid") : "null")
            );
            // Keeps any $configProp already present and only adds an empty one when it is absent.
            if(!content.has("$configProp")) {
                content.put("$configProp", new JSONObject());
            }

            // 未预编译的原始配置不写入缓存与数据库，以免覆盖预编译后的配置
            if (isPrecompile) {
                addCache(tenantName, namespaceName, environment, configName, content);
                addDatabase(tenantName, namespaceName, environment, configName, content);
            }
            return content;
        }
        // The callback receives the whole failed R and either throws or returns null.
        return notFoundFun.apply(result);
    }

    /**
     * Always calls the center and bypasses every cache. Nothing is stored, and a non-200 reply is
     * thrown as a ServiceException with the center's message and code.
     */
    public JSONObject getNativeConfigByRequest(String configName) {
        return getConfigByRequest(configName, true, result -> {
            throw new ServiceException(result.getMsg(), result.getCode());
        }, false);
    }

    /**
     * Writes the same object to the local map and to Redis; both writes are skipped in DEV.
     */
    private void addCache(String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        if (envType == EnvType.DEV) {
            return;
        }
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, environment, configName);
        LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, content);
        redisService.set(configCacheKey, content);
    }

    /**
     * Fire-and-forget: the af-system reply is ignored and exceptions are only logged, so a failed
     * write never breaks the lookup that triggered it.
     */
    private void addDatabase(String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        if (envType == EnvType.DEV) {
            return;
        }
        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        params.put("configContent", content);

        try {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        }catch (Throwable e){
            LOGGER.error( "af-system服务请求失败:{}", e.getMessage());
        }

    }

    /**
     * Only publishes an asynchronous message on the Topic_LiuLi_ClearCache Redis topic; neither
     * the local map nor Redis is changed here. The message carries no tenant name.
     */
    public void removeCache(String namespaceName, String environment, String configName) {
        RTopic clientTopic = redisService.getTopic("Topic_LiuLi_ClearCache");
        clientTopic.publishAsync(new JSONObject()
                .put("namespaceName", namespaceName)
                .put("environment", environment)
                .put("configName", configName));
    }

    /**
     * Publishes one message per key.
     */
    public void removeCacheKeys(String namespaceName, String environment, List<String> cacheKeys) {
        for(String key : cacheKeys) {
            removeCache(namespaceName, environment, key);
        }
    }

    /**
     * Marker cached for a confirmed miss. get checks for it by instanceof and returns null, and
     * its toString returns null, so it is never copied. SELF is the single shared instance.
     */
    private static class EmptyJSONObject extends JSONObject {
        public final static EmptyJSONObject SELF = new EmptyJSONObject();
        public EmptyJSONObject() {
        }

        @Override
        public String toString() {
            return null;
        }
    }

}
