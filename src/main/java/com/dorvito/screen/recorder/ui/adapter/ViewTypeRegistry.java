/*
 * Gives each distinct delegate object a small integer view type, starting from 0 in order of first
 * registration.
 */
package com.dorvito.screen.recorder.ui.adapter;

import android.util.SparseArray;

/**
 * 因为不同的item可能对应着不同的delegate,所以，你需要将每一个delegate注册一个类型，每种类型肯定是一个唯一值。<p>
 * 每个delegate肯定是各不相同的,那么就不存在一个delegate包含两个以上的view类型。所以这里保存的是SparseArray<Object>。
 * Object实际上就是{@link ItemDelegate}的类型。<p>
 * 如果只有一个delegate的话，那么register方法一直返回0。
 */
public class ViewTypeRegistry {

    private SparseArray<Object> viewTypes = new SparseArray<>();

    public int register(Object object) {
        // SparseArray.indexOfValue compares by identity. Keys are always inserted equal to the
        // current size, so a value's index equals its key. For example, registering A then B
        // returns 0 and 1, and registering A again returns 0.
        int type = viewTypes.indexOfValue(object);
        if (type == -1) {
            type = viewTypes.size();
            viewTypes.put(type, object);
        }
        return type;
    }

}
