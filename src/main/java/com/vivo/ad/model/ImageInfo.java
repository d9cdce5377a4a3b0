/*
 * Holds an ad image's URL list exactly as given; it is stored without copying or checking.
 */
package com.vivo.ad.model;

import java.util.List;

public class ImageInfo {

    private final List<String> urls;

    public ImageInfo(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getUrls() {
        return urls;
    }
}
