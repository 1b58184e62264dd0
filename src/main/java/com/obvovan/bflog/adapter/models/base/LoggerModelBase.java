/*
 * Flattens a model's public fields into a string map by reflection, keyed by dotted paths. Null
 * and unreadable fields are dropped, nested IMappable values recurse with the field key as prefix,
 * and Map values spread one level via getMap; a Common with prefix "log" yields keys like
 * "log.terminal.country".
 */
package com.obvovan.bflog.adapter.models.base;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * モデルオブジェクトの基底クラスです。<br>
 * <p>
 * モデルオブジェクトのpublicメンバ変数をMapのkey-valueに変換出来ます。<br>
 * <p>
 * Reflection処理している為、高速に動かしたい場合キャッシュ処理が必要です。
 */
public class LoggerModelBase implements IMappable {
    /**
     * {@inheritDoc}
     *
     * @param prefix {@link IMappable#toMap(String)}
     * @return {@link IMappable#toMap(String)}
     */
    @Override
    public Map<String, String> toMap(String prefix) {
        HashMap<String, String > map = new HashMap<String, String>();
        // A null or blank prefix yields bare field names; otherwise the prefix is joined to each
        // name with a dot.
        String myPrefix = StringUtils.isBlank(prefix)? "": prefix + ".";
        Field[] fields = this.getClass().getFields();
        for(Field field : fields){
            String key = myPrefix + field.getName();
            Object value;
            try {
                value = field.get(this);
            } catch (Exception e) {
                continue;
            }
            if(value != null){
                if(value instanceof IMappable){
                    map.putAll(((IMappable)value).toMap(key));
                }else if(value instanceof Map){
                    map.putAll(getMap((Map<?,?>)value, key));
                }else{
                    map.put(key, value.toString());
                }
            }
        }
        return map;
    }

    /**
     * Entries are not recursed; each key and value is written via toString under the prefix plus a
     * dot.
     */
    private Map<String, String> getMap(Map<?,?> map, String prefix){
        HashMap<String, String> result = new HashMap<String, String>();
        for(Map.Entry<?, ?> entry : map.entrySet()){
            result.put(prefix + "." + entry.getKey().toString(), entry.getValue().toString());
        }
        return result;
    }
}
