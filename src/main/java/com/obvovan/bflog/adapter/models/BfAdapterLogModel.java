/*
 * Holds one log row as a Common block plus a free misc map, which toMap flattens into dotted keys
 * with no prefix.
 */
package com.obvovan.bflog.adapter.models;

import com.obvovan.bflog.adapter.models.base.LoggerModelBase;
import com.obvovan.bflog.adapter.models.elements.Common;

import java.util.HashMap;
import java.util.Map;

/**
 * ログ1行分を保持するモデルオブジェクトです。
 */
public class BfAdapterLogModel extends LoggerModelBase {
    public Common common = new Common();
    public Map<String, String> misc = new HashMap<String, String>();

    /**
     * Keys such as "common.terminal.clientId" and "misc.terminal.product".
     */
    public Map<String, String> toMap() {
        return toMap("");
    }
}
