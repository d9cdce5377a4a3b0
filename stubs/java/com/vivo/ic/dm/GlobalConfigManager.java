/*
 * Stand-in for the download manager's global settings, which can't be had here: it only keeps the
 * number of concurrent downloads it is given.
 */
package com.vivo.ic.dm;

public class GlobalConfigManager {

    private static final GlobalConfigManager INSTANCE = new GlobalConfigManager();

    private volatile int concurrentDownloadsAllowed;

    public static GlobalConfigManager getInstance() {
        return INSTANCE;
    }

    public void setConcurrentDownloadsAllowed(int count) {
        concurrentDownloadsAllowed = count;
    }
}
