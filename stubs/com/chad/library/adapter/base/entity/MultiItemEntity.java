package com.chad.library.adapter.base.entity;

/**
 * Replacement for BaseRecyclerViewAdapterHelper v2 (not served): an item that tells its view type.
 */
public interface MultiItemEntity {
    int getItemType();
}
