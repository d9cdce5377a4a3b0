/*
 * In-memory cache on a ConcurrentHashMap shared by all of a dispatcher's calls; expiry is checked
 * lazily when a record is read, never by a sweep.
 */
package com.vivo.httpdns.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records by cache key (CommonUtil.buildCacheKey), kept until they expire.
 */
public class DnsCacheRepository {

    private final Map<String, DnsRecord> records = new ConcurrentHashMap<>();

    /**
     * The live record for the key, or null; an expired record is dropped.
     */
    public DnsRecord get(String key) {
        DnsRecord record = records.get(key);
        if (record != null && record.isInvalid()) {
            // The two-argument remove drops the entry only while it still maps to this record, so
            // a fresh record that another thread put in between is kept.
            records.remove(key, record);
            return null;
        }
        return record;
    }

    public void put(String key, DnsRecord record) {
        records.put(key, record);
    }
}
