/*
 * Property reader that falls back to a default instead of throwing.
 */
package com.vivo.httpdns.util;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which the public SDK hides, by reflection.
 */
public class SystemPropertiesUtil {

    /**
     * Returns def when the property is unset or empty, or when it cannot be read.
     */
    public static String get(String key, String def) {
        try {
            // The class and method are looked up again on every call, and the static get is
            // invoked with a null receiver.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Throwable e) {
            return def;
        }
    }
}
