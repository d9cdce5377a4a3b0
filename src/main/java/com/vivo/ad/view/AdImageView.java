/*
 * Turns each tap into one onClick call with a fresh ClickInfo on whichever listener is set at that
 * moment.
 */
package com.vivo.ad.view;

import android.content.Context;
import android.widget.ImageView;

import com.vivo.mobilead.model.ClickInfo;
import com.vivo.mobilead.unified.base.callback.OnADWidgetClickListener;

/**
 * An image whose click goes to its ad-widget listener.
 */
public class AdImageView extends ImageView {

    private OnADWidgetClickListener listener;

    public AdImageView(Context context) {
        super(context);
        // The lambda reads the field at click time, so a listener set after construction is used,
        // and a tap with none set does nothing.
        setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(view, new ClickInfo());
            }
        });
    }

    public void setOnADWidgetClickListener(OnADWidgetClickListener listener) {
        this.listener = listener;
    }
}
