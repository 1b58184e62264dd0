/*
 * Holds the log fields shared by every entry; terminal starts non-null, so its set fields flatten
 * under "terminal." keys in toMap.
 */
package com.obvovan.bflog.adapter.models.elements;

import com.obvovan.bflog.adapter.models.base.LoggerModelBase;

import java.util.Date;

/**
 * ログの共通項目を保持するモデルオブジェクトです。
 */
public class Common extends LoggerModelBase {
    public String appId;
    public Date loggedAt;
    public String trackId;
    public String logVersion;
    public String logType;

    public Terminal terminal = new Terminal();
}
