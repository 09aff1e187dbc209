/*
 * Adds nothing to CommonAdapter; FlowTagLayout uses its getView and its data-change notifications
 * to rebuild every tag.
 */
package com.torrelix.mall.flowlayout;

import android.content.Context;

import com.torrelix.mall.adapter.CommonAdapter;

import java.util.List;

/**
 * FlowTagLayout的标签适配器，每个标签一个条目布局；notifyData后FlowTagLayout随之重新排列标签
 */
public abstract class TagAdapter<T> extends CommonAdapter<T> {

    public TagAdapter(Context context, List<T> list, int itemLayoutId) {
        super(context, list, itemLayoutId);
    }
}
