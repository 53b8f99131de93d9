/*
 * Serializable base for a parameter entry: a replaceability flag stored as an int, a type, an
 * identifier and a list of Params that can be looked up by key or by type. Serializing an instance
 * also needs the Params in the list to be serializable.
 */
package com.veltatix.nveffectkit.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class BaseParam implements Serializable {
    protected int canReplace;
    protected List<Params> params;
    protected String type;
    protected String uuid;

    public int getCanReplace() {
        return canReplace;
    }

    public List<Params> getParams() {
        return params;
    }

    public void setParams(List<Params> params) {
        this.params = params;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Any positive value counts as replaceable: 1 gives true, while 0 or -1 gives false.
     */
    public boolean canReplace() {
        return canReplace > 0;
    }

    public void setCanReplace(int canReplace) {
        this.canReplace = canReplace;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String packageId) {
        this.uuid = packageId;
    }

    @Override
    public String toString() {
        return "BaseParam{" +
                "type='" + type + '\'' +
                ", canReplace=" + canReplace +
                ", params=" + params +
                ", packageId='" + uuid + '\'' +
                '}';
    }

    /**
     * Linear search that returns the first Params whose key equals the argument. It returns null
     * when the list is null, the key is null or empty, or nothing matches.
     */
    public Params findParam(String key) {
        if (params != null && !TextUtils.isEmpty(key)) {
            for (Params param : params) {
                if (key.equals(param.getKey())) {
                    return param;
                }
            }
        }
        return null;
    }


    /**
     * Same search as findParam, but matching on the param type.
     */
    public Params findParamType(String type) {
        if (params != null && !TextUtils.isEmpty(type)) {
            for (Params param : params) {
                if (type.equals(param.getType())) {
                    return param;
                }
            }
        }
        return null;
    }
}
