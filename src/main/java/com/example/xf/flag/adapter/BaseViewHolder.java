/*
 * Base for holders that fill their own views, so each adapter's onBindViewHolder only calls
 * bindView(position).
 */
package com.example.xf.flag.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    public abstract void bindView(int position);
}
