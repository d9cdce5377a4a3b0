/*
 * Immutable pair of one ad's ImageInfo and VideoInfo, fixed at construction and read through
 * getters; the constructor checks neither, so either may be null.
 */
package com.vivo.ad.model;

/**
 * One ad from an ad answer: its image and its video.
 */
public class AdItemData {

    private final ImageInfo imageInfo;

    private final VideoInfo video;

    public AdItemData(ImageInfo imageInfo, VideoInfo video) {
        this.imageInfo = imageInfo;
        this.video = video;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public VideoInfo getVideo() {
        return video;
    }
}
