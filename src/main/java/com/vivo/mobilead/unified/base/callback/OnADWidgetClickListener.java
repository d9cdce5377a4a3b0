/*
 * Callback interface that receives the clicked view together with the ClickInfo for that click.
 */
package com.vivo.mobilead.unified.base.callback;

import android.view.View;

import com.vivo.mobilead.model.ClickInfo;

public interface OnADWidgetClickListener {

    void onClick(View view, ClickInfo clickInfo);
}
