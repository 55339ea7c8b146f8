package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身服务器（stand-in），不是真实服务：在一个进程里同时扮演
 * 琉璃配置中心（POST /af-liuli/logic/openapi/getConfigByClient，配置取自启动时给出的 configs 文件）
 * 与 af-system 服务（POST /logic/getLiuLiConfig、/logic/addLiuLiConfig，配置副本只存在内存中）。
 * 用法：LiuLiStubServer &lt;端口&gt; &lt;configs.json&gt;
 */
public class LiuLiStubServer {

    private final JSONObject namespaces;
    private final Map<String, String> storedConfigs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LiuLiStubServer(int port, JSONObject configs) throws IOException {
        namespaces = configs.getJSONObject("namespaces");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/af-liuli/logic/openapi/getConfigByClient", exchange -> handle(exchange, this::getConfigByClient));
        server.createContext("/logic/getLiuLiConfig", exchange -> handle(exchange, this::getLiuLiConfig));
        server.createContext("/logic/addLiuLiConfig", exchange -> handle(exchange, this::addLiuLiConfig));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new LiuLiStubServer(Integer.parseInt(args[0]), new JSONObject(Files.readString(Path.of(args[1]))));
        System.out.println("liuli stub listening on 127.0.0.1:" + args[0]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * 配置中心：按配置名查找（可沿父命名空间向上），或列出命名空间的全部配置
     */
    private JSONObject getConfigByClient(JSONObject body) {
        boolean byParent = body.optBoolean("shouldGetConfigByParent");
        JSONObject data = new JSONObject().put("tenant", new JSONObject().put("f_tenant_uuid", body.getString("tenantUUID")));
        String configName = body.optString("configName", null);
        JSONArray value = new JSONArray();
        Set<String> listed = new HashSet<>();
        for (String ns = body.getString("namespaceName"); ns != null; ns = byParent ? parentOf(ns) : null) {
            JSONObject configs = namespaces.optJSONObject(ns, new JSONObject()).optJSONObject("configs", new JSONObject());
            if (configName == null) {
                for (String name : configs.keySet()) {
                    if (listed.add(name)) {
                        value.put(new JSONObject().put("name", name).put("content", configs.getJSONObject(name).get("content")));
                    }
                }
            } else if (configs.has(configName)) {
                JSONObject entry = configs.getJSONObject(configName);
                entry.keySet().forEach(field -> data.put(field, entry.get(field)));
                return ok(data.put("namespace", new JSONObject().put("f_namespace_name", ns)));
            }
        }
        if (configName != null) {
            return new JSONObject().put("code", 404).put("msg", "配置[" + configName + "]不存在");
        }
        return ok(data.put("value", value));
    }

    private String parentOf(String namespace) {
        return namespaces.optJSONObject(namespace, new JSONObject()).optString("parent", null);
    }

    private JSONObject getLiuLiConfig(JSONObject body) {
        String content = storedConfigs.get(storeKey(body));
        return ok(content == null ? new JSONObject() : new JSONObject().put("content", content));
    }

    private JSONObject addLiuLiConfig(JSONObject body) {
        storedConfigs.put(storeKey(body), body.getJSONObject("configContent").toString());
        return ok(new JSONObject());
    }

    private static String storeKey(JSONObject body) {
        return String.join("/", body.getString("tenantName"), body.getString("namespaceName"),
                body.getString("environment"), body.getString("configName"));
    }

    private static JSONObject ok(JSONObject data) {
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    private static void handle(HttpExchange exchange, Function<JSONObject, JSONObject> handler) throws IOException {
        try (exchange) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] response = handler.apply(body).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
        }
    }
}
