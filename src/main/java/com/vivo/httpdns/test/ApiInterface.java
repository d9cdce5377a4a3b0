/*
 * Test hook with one method per call style, each of which receives a Config.
 */
package com.vivo.httpdns.test;

import com.vivo.httpdns.config.Config;

/**
 * Handed in by the app in debug mode; told of the config each resolve starts with.
 */
public interface ApiInterface {

    void doRequestIpsByHostSync(Config config);

    void doRequestIpsByHostAsync(Config config);
}
