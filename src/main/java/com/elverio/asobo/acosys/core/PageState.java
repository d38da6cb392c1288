/*
 * Plain holder for paging figures: item count, current page index, page count and item size.
 * Setters store values as given with no clamping, so keeping pageIndex within pageCount, and
 * pageCount in line with itemCount, is up to callers. Every field starts at 0.
 */
package com.elverio.asobo.acosys.core;

public class PageState {
    private int itemCount;
    private int pageIndex;
    private int pageCount;
    private int itemWidth;
    private int itemHeight;

    public PageState() {

    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }
}
