/*
 * Base for the logic of one kind of list row. A subclass supplies a layout id, receives the
 * inflated root view once, and is then bound to data and a position for the rows it shows.
 */
package com.dorvito.screen.recorder.ui.adapter;

import android.view.View;

/**
 * 列表中可能有多种类型的Item(具备不同功能或者显示不同内容)。delegate是一个基类,
 * 它接收要绑定的数据,交由各个delegate自行处理相关逻辑。<p>
 * {@link #onViewCreated(View)}中会提供一个{@link android.view.View}的参数,
 * 这个view其实就是{@link android.support.v7.widget.RecyclerView}里面的{@link android.support.v7.widget.RecyclerView.ViewHolder#itemView}
 */
public abstract class ItemDelegate<T> {

    public abstract int getLayoutId();

    public abstract void onViewCreated(View rootView);

    public abstract void bind(T data, int position);

    public abstract void onAttached();

}
