/*
 * Base RecyclerView adapter that shows its data set three times in a row. Subclasses supply the
 * real count and bind by real index, while the final overrides multiply the count and reduce each
 * position modulo that count.
 */
package com.zenvator.view.components;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class PagingViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public PagingViewAdapter() {
        super();
    }

    // 声明为final，子类通过getItemCountR()返回真实数量，列表将其重复三次
    @Override
    public final int getItemCount() {
        return this.getItemCountR() * 3;
    }

    public abstract int getItemCountR();

    /**
     * 是由数据中取数据的，因此需要将传入的position对原始大小取余拿到数据位置
     */
    public abstract void onBindViewHolderR(VH holder, int position);

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // Example with 5 real items: position 7 binds item 2.
        this.onBindViewHolderR(holder, position % getItemCountR());
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

}
