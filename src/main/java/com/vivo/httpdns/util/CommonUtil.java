/*
 * Static helpers for a DNS client: comma join and split of host lists, IPv4 and hostname syntax
 * checks, MD5 and SHA-256 digests as uppercase hex, set-like merge and subtract of string arrays,
 * and cache keys built from the current network name plus host and address family. join and split
 * are inverses over SEPARATOR. removeMatchedHosts and isAllowed share one wildcard rule: an entry
 * starting with "*" gets a "." prepended and is then used as a regular expression. The only shared
 * state is the precompiled IPv4 pattern and the network name read from NetworkUtils.
 */
package com.vivo.httpdns.util;

import android.text.TextUtils;

import com.vivo.httpdns.cache.DnsRecord;
import com.vivo.httpdns.core.IpType;
import com.vivo.httpdns.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {
    public static final String SEPARATOR = ",";
    private static final String TAG = "CommonUtil";
    private static final String IPV4_REGEX = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
    private static Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEX);
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String join(String[] array) {
        if (array == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                builder.append(SEPARATOR);
            }
            builder.append(array[i]);
        }

        return builder.toString();
    }

    public static boolean isValidIp(String ip) {
        if (ip != null && ip.length() >= 7 && ip.length() <= 15 && !ip.equals("")) {
            Matcher matcher = IPV4_PATTERN.matcher(ip);
            return matcher.matches();
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever neither the lookup nor the probe throws, and logs the time both calls
     * took together.
     */
    private boolean isReachable(String ip) {
        boolean reachable = false;
        try {
            long start = System.currentTimeMillis();
            InetAddress address = InetAddress.getByName(ip);
            // only an exception marks the address as unreachable
            address.isReachable(1000);
            long end = System.currentTimeMillis();
            if (Logger.enabled) {
                Logger.debug(TAG, "check ip user time:" + (end - start));
            }
            reachable = true;
        } catch (IOException e) {
            // ignore
        }
        return reachable;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 uppercase hex
     * chars, or "" if the runtime has no MD5 provider; a null content throws NullPointerException.
     */
    public static String md5(String content) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            if (Logger.enabled) {
                Logger.error(TAG, "Cannot find digest algorithm", e);
            }
        }

        if (null == digest) {
            return "";
        }

        digest.update(content.getBytes());
        byte[] md5sum = digest.digest();
        return toHex(md5sum);
    }

    /**
     * Null or empty input yields an empty array rather than [""]; String.split also drops trailing
     * empty fields, so "a,b," gives ["a","b"].
     */
    public static String[] split(String str) {
        if (TextUtils.isEmpty(str)) {
            return new String[0];
        }
        return str.split(SEPARATOR);
    }

    /**
     * Same flow as md5 but yields 64 hex chars, or "" when SHA-256 is unavailable.
     */
    public static String sha256(String value) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            if (Logger.enabled) {
                Logger.error(TAG, "Cannot find digest algorithm", e);
            }
        }

        if (null == digest) {
            return "";
        }

        digest.update(value.getBytes());
        byte[] sha256sum = digest.digest();
        return toHex(sha256sum);
    }

    public static String trimOrEmpty(String str) {
        return TextUtils.isEmpty(str) ? "" : str.trim();
    }

    /**
     * Keeps every old element in order and appends new ones not already in oldArray by equals; new
     * ["a","c"] with old ["a","b"] gives ["a","b","c"]. An empty or null newArray returns an empty
     * array even when oldArray has entries, and an empty or null oldArray returns newArray itself,
     * not a copy.
     */
    public static String[] merge(String[] newArray, String[] oldArray) {
        String[] result = new String[0];
        if (newArray == null || newArray.length <= 0) {
            return result;
        }

        if (oldArray == null || oldArray.length <= 0) {
            return newArray;
        }

        List<String> oldList = Arrays.asList(oldArray);
        List<String> mergeList = new ArrayList<>();
        mergeList.addAll(oldList);

        for (String newEle : newArray) {
            if (!oldList.contains(newEle)) {
                mergeList.add(newEle);
            }
        }

        return mergeList.toArray(result);
    }

    /**
     * Produces "<network name>-<host>:<v4|v6>", so network name "wifi", host "a.com" and v6 give
     * "wifi-a.com:v6", and the same host gets a separate key per network. The prefix is whatever
     * NetworkUtils last stored; before any refresh that is null, which string concatenation
     * renders as "null".
     */
    public static String buildCacheKey(String aHost, IpType type) {
        if (type == IpType.both) {
            throw new IllegalArgumentException("type can not be both");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(aHost);
        switch (type) {
            case v4:
                builder.append(":").append("v4");
                break;
            case v6:
                builder.append(":").append("v6");
                break;
            case both:
            default:
                builder.append(":").append("both");
                break;
        }

        return NetworkUtils.getNetworkName() + "-" + builder.toString();
    }

    /**
     * Accepts 1-255 chars of ASCII letters, digits, '.' and '-'. Labels are not checked.
     */
    public static boolean isValidDomain(String aHost) {
        boolean result = false;
        try {
            if (!TextUtils.isEmpty(aHost)) {
                char[] chars = aHost.toCharArray();
                if (chars.length > 0 && chars.length <= 255) {
                    for (char c : chars) {
                        // Any other character, including '_' and non-ASCII letters, ends the scan
                        // with false.
                        if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || ((c == '.') || (c == '-')))) {
                            return result;
                        }
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Masking with 0xFF turns a negative byte into 0-255 before indexing; byte 0xAB (-85) gives
     * octet 171, high nibble 10 -> 'A', low nibble 11 -> 'B'.
     */
    private static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            int octet = data[i] & 0x000000FF;
            out[i * 2] = HEX_DIGITS[octet >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[octet & 0xF];
        }
        return new String(out);
    }

    /**
     * Strips from the record every host that equals or regex-matches an entry of hosts and writes
     * the survivors back with setHosts. Returns false for a null or invalid record and when
     * nothing would survive; returns true when hosts is empty (no change) or at least one host
     * remains.
     */
    public static boolean removeMatchedHosts(DnsRecord aDnsRecord, String[] hosts) {
        if (aDnsRecord == null || aDnsRecord.isInvalid()) {
            return false;
        }

        // empty hosts
        if (hosts == null || hosts.length == 0) {
            return true;
        }

        String[] dnsHosts = aDnsRecord.getHosts();
        List<String> newHosts = new ArrayList<>();
        for (String host : dnsHosts) {
            // Empty hosts in the record are skipped and so never appear in the rewritten list.
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            boolean isFound = false;
            for (String tmpHost : hosts) {
                if (TextUtils.isEmpty(tmpHost)) {
                    continue;
                }

                // "*.example.com" becomes ".*.example.com", which as a regex matches
                // "api.example.com"; the remaining dots are regex wildcards as well.
                if (tmpHost.startsWith("*")) {
                    tmpHost = "." + tmpHost;
                }

                if (tmpHost.equals(host) || host.matches(tmpHost)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                newHosts.add(host);
            }
        }

        // Leaves the record unchanged rather than storing an empty host list.
        if (newHosts.isEmpty()) {
            return false;
        }

        String[] hostStrings = new String[newHosts.size()];
        for (int i = 0, size = newHosts.size(); i < size; i++) {
            hostStrings[i] = newHosts.get(i);
        }

        aDnsRecord.setHosts(hostStrings);

        return true;
    }

    /**
     * hosts acts as a deny list: a host equal to or matching any entry, with the same "*" rule as
     * removeMatchedHosts, is refused, while an empty array allows every non-empty host.
     */
    public static boolean isAllowed(String host, String[] hosts) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // No list means every host is allowed.
        if (hosts == null) {
            return true;
        }
        for (String domain : hosts) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            if (domain.equals(host)) {
                return false;
            }
            if (domain.startsWith("*")) {
                domain = "." + domain;
            }
            if (host.matches(domain)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns array elements absent from removed, in order. An empty removed returns array
     * itself.
     */
    public static String[] subtract(String[] array, String[] removed) {
        String[] result = new String[0];
        if (array == null || array.length <= 0) {
            return result;
        }

        if (removed == null || removed.length <= 0) {
            return array;
        }

        List<String> removedList = Arrays.asList(removed);
        List<String> remainingList = new ArrayList<>();

        for (String element : array) {
            // Membership uses equals and each occurrence in array is judged on its own, so
            // ["a","b","a"] minus ["a"] gives ["b"].
            if (!removedList.contains(element)) {
                remainingList.add(element);
            }
        }

        return remainingList.toArray(result);
    }
}
