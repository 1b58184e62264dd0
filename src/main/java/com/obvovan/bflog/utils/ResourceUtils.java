package com.obvovan.bflog.utils;

import com.obvovan.bflog.adapter.utils.AdaptedResourceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ResourceUtils
 */
public final class ResourceUtils {

    private static final String DEFAULT_PREFIX = "default.";

    /**
     * Construct.
     *
     */
    private ResourceUtils() {

    }

    /**
     * get target String Property.
     *
     * @param file file path
     * @param name name
     * @return String property
     * @throws IOException IOException
     */
    public static String getStringProperty(String file, String name) throws IOException {
        // Returns null when name is absent; the file is reloaded on every call.
        return loadProperties(file).getProperty(name);
    }

    /**
     * get default value for log.<br>
     * (if key starts with 'default.', add to return map)
     *
     * @param file file
     * @return default Map value
     * @throws IOException IOException
     */
    public static Map<String, String> getDefalutValuesForLog(String file) throws IOException {
        Properties prop = loadProperties(file);

        Map<String, String> commonSettingValuesMap = new HashMap<String, String>();

        // Keys without the prefix are skipped; an empty file yields an empty map.
        for (Map.Entry<Object, Object> keyValue : prop.entrySet()) {
            String key = keyValue.getKey().toString();
            String value = keyValue.getValue().toString();
            if (key.startsWith(DEFAULT_PREFIX)) {
                // The prefix is also a regex here, where '.' matches any character; since
                // startsWith already holds, the first match is at the start, so "default.level"
                // becomes "level".
                String logKey = key.replaceFirst(DEFAULT_PREFIX, "");
                commonSettingValuesMap.put(logKey, value);
            }
        }

        return commonSettingValuesMap;
    }

    /**
     * load properties file.
     *
     * @param file properties file path
     * @return loaded properties
     * @throws IOException if failed to load properties file
     */
    private static Properties loadProperties(String file) throws IOException {
        return AdaptedResourceUtils.loadProperties(file);
    }
}
