/*
 * Reads Java properties files through the asset manager from BfloggerBridge. loadProperties closes
 * the asset stream even when loading fails and lets IOException propagate; getStringProperty
 * reloads the file on each call and returns null for an absent key.
 */
package com.obvovan.bflog.adapter.utils;

import android.content.res.AssetManager;

import com.obvovan.bflog.adapter.impl.BfloggerBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AdaptedResourceUtils {
    public static Properties loadProperties(String file) throws IOException{
        AssetManager assets = BfloggerBridge.getAssetManager();
        Properties prop = new Properties();
        try (InputStream inputStream = assets.open(file)) {
            prop.load(inputStream);
        }
        return prop;
    }
    public static String getStringProperty(String file, String name) throws IOException {
        return loadProperties(file).getProperty(name);
    }
}
