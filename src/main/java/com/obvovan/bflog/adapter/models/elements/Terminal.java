/*
 * Holds device details as public string fields; nested in Common, toMap emits each non-null one as
 * "terminal." plus its field name, such as "terminal.ipAddress_6".
 */
package com.obvovan.bflog.adapter.models.elements;

import com.obvovan.bflog.adapter.models.base.LoggerModelBase;

/**
 * 端末情報を保持するモデルオブジェクトです。
 */
public class Terminal extends LoggerModelBase {
    public String country;
    public String language;
    public String ipAddress;
    public String ipAddress_6;
    public String macAddress;
    public String modelName;
    public String os;
    public String osVersion;
    public String clientId;
    public String cpuInfo;
    public String memoryInfo;
}
