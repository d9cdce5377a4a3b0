/*
 * Plain record with package-visible mutable fields and no constructor; callers set the fields
 * directly.
 */
package com.vivo.mobilead.cache;

/**
 * One cached file as DownloadCache journals it: status ("A" added, "U" updated, "R" replaced or
 * evicted, "D" expired), file name, URL key, size and time of the change.
 */
class CacheEntry {

    String status;

    String fileName;

    String key;

    long size;

    long time;
}
