/*
 * Reads a classpath properties file once and serves its entries by key. `load` fills the static
 * `props` cache on its first call and returns that same object afterwards, and `getConfig` looks
 * keys up in it. `main` prints one sentinel key as a quick check.
 */
package com.dorritor.posadapter.gateway.redis;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class ConfigUtil {

    protected static Log logger = LogFactory.getLog(ConfigUtil.class);
    /**
     * Shared by every caller; once set, it is returned for any file name.
     */
    static Properties props = null;

    /**
     * 加载配置文件（只在首次调用时加载）
     */
    public static Properties load(String fileName) {
        // Only the first call's fileName is read, so a later call naming another file still gets
        // the first file's entries.
        if (props == null) {
            props = new Properties();
            try {
                Resource resource = new ClassPathResource(fileName);
                props = PropertiesLoaderUtils.loadProperties(resource);
            } catch (IOException e) {
                // If reading fails, props stays as the empty Properties from the line above, so
                // later calls return it without trying the file again.
                throw new RuntimeException("无法读取配置文件：" + fileName);
            }
        }
        return props;
    }

    /**
     * 获取配置项
     *
     * @param key 键名
     * @return 键值
     */
    public static String getConfig(String fileClassPath, String key) {
        Properties properties = load(fileClassPath);
        // Returns null when the key is absent.
        return properties.getProperty(key);
    }

    public static void main(String[] args) throws IOException {

        String Redis_Config = "redis.properties";
        String masterName = getConfig(Redis_Config, "redis.sentinel.master");


        System.out.println(masterName);
    }
}
