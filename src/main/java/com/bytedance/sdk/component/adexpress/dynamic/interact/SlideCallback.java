/*
 * Listener with a single onSlide method, for reporting a slide.
 */
package com.bytedance.sdk.component.adexpress.dynamic.interact;

public interface SlideCallback {

    void onSlide();
}
