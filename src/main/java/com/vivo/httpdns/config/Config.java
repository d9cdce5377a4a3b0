/*
 * Immutable snapshot of the server config, made by the no-argument constructor or by parse from
 * the JSON body ConfigManager fetches. The expiry is an absolute wall-clock time fixed at parse
 * time, so isExpired turns true once the ttl has passed.
 */
package com.vivo.httpdns.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server's config: which hosts go to HTTP DNS, whether http-only is allowed, the provider, and
 * how long the config stays fresh. The default config lists no host and is stale at once.
 */
public class Config {

    private final List<String> whiteList;

    private final boolean allowHttpOnly;

    private final int provider;

    private final long expireAt;

    public Config() {
        this(Collections.<String>emptyList(), false, 0, 0);
    }

    private Config(List<String> whiteList, boolean allowHttpOnly, int provider, long expireAt) {
        this.whiteList = whiteList;
        this.allowHttpOnly = allowHttpOnly;
        this.provider = provider;
        this.expireAt = expireAt;
    }

    /**
     * Reads {"whiteList": [...], "allowHttpOnly": bool, "provider": int, "ttl": seconds}.
     */
    public static Config parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        List<String> whiteList = new ArrayList<>();
        // A missing whiteList key leaves the list empty.
        JSONArray hosts = object.optJSONArray("whiteList");
        for (int i = 0; hosts != null && i < hosts.length(); i++) {
            whiteList.add(hosts.getString(i));
        }
        // Missing keys fall back to false, 0 and a ttl of 0. The ttl is in seconds, so 300 gives
        // an expiry of now + 300000 ms, and 0 makes the config expired as soon as it arrives.
        return new Config(whiteList, object.optBoolean("allowHttpOnly"), object.optInt("provider"),
                System.currentTimeMillis() + object.optLong("ttl") * 1000);
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    public boolean isAllowHttpOnly() {
        return allowHttpOnly;
    }

    public int getProvider() {
        return provider;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expireAt;
    }
}
