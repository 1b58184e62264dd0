package com.obvovan.bflog.adapter.models.base;

import java.util.Map;

/**
 * A model that can be flattened into key-value pairs.
 */
public interface IMappable {
    /**
     * @param prefix prefix of every key; blank for none
     * @return the values keyed by "prefix.field"
     */
    Map<String, String> toMap(String prefix);
}
