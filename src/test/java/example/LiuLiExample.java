/*
 * Runs LiuLiConfigService in a small Spring context: component scanning of com.af.v4.system finds
 * the service, the properties file supplies settings, and the redissonClient bean connects to the
 * single Redis server at redis.address. main prints the config named by the first argument; given
 * a second argument holding a JSON object of filter values, it also prints SQL built from the
 * config's queryParamsMap.
 */
package example;

import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.json.JSONObject;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

/**
 * 示例：宿主应用的部分——Spring上下文、配置文件、RedissonClient。
 * 参数：配置名 [筛选值JSON]
 */
@Configuration
@ComponentScan("com.af.v4.system")
@PropertySource("classpath:example/liuli-example.properties")
public class LiuLiExample {

    /**
     * shutdown closes the Redisson connections when the context closes, including at the end of
     * main's try block.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(Environment environment) {
        Config config = new Config();
        config.useSingleServer().setAddress(environment.getProperty("redis.address"));
        return Redisson.create(config);
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LiuLiExample.class)) {
            JSONObject config = context.getBean(LiuLiConfigService.class).get(args[0]);
            System.out.println(config == null ? null : config.toString(2));
            // Only configs carrying a queryParamsMap, such as compiled CRUD forms, get SQL output;
            // a missing config prints null and stops there.
            if (args.length > 1 && config != null && config.has("queryParamsMap")) {
                JSONObject queryParamsMap = config.getJSONObject("queryParamsMap");
                JSONObject sql = SQLParserUtil.getQuerySQL(queryParamsMap, new JSONObject(args[1]), null, null);
                // 配置里没有的SQL（如 tableSummarySql）不打印
                sql.keySet().stream().filter(queryParamsMap::has)
                        .forEach(key -> System.out.println("-- " + key + "\n" + sql.getString(key)));
            }
        }
    }
}
