/*
 * Base layout for video views; it supplies a centred progress indicator and leaves child
 * construction to subclasses.
 */
package com.vivo.mobilead.video;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A video view builds its children in initView, called from the constructor, and ends it with
 * afterInitView.
 */
public abstract class BaseVideoView extends RelativeLayout implements VideoBase {

    /**
     * Shown centred until playback starts.
     */
    protected ProgressBar loadingView;

    public BaseVideoView(Context context) {
        super(context);
        // initView runs inside the superclass constructor, before the subclass's field
        // initializers, so subclass fields are not yet assigned when it runs.
        initView();
    }

    protected abstract void initView();

    /**
     * The loading view is added after the children built in initView, so it draws on top of them.
     */
    protected void afterInitView() {
        loadingView = new ProgressBar(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(loadingView, lp);
    }
}
