/*
 * A mutable holder for one view's layout settings: view type, title and subtitle, priority,
 * spacing, margins, paddings, offsets, width bounds and rotation, together with the RelativeLayout
 * it describes and an optional parent spec. It does no calculation; callers set values and read
 * them back unchanged. Int fields start at 0 and references at null until set.
 */
package com.elverio.asobo.acosys.core;

import android.widget.RelativeLayout;

public class LayoutSpec {
    private int viewType;
    private String title;
    private String subtitle;
    private int priority;
    private int spacing;
    private int paddingTop;
    private int paddingLeft;

    /**
     * The layout this spec describes, stored by reference and handed back by getLayout.
     */
    private RelativeLayout layout;
    /**
     * Links this spec to another one above it; it stays null until setParent is called, so a chain
     * walked through getParent ends at the first null.
     */
    private LayoutSpec parent;
    private int offsetX;
    private int offsetY;
    private int marginStart;
    private int marginEnd;
    private int marginTop;
    private int marginBottom;
    private int paddingBottom;
    private int paddingRight;
    /**
     * maxWidth and minWidth are set independently; the class does not check that minWidth stays at
     * or below maxWidth.
     */
    private int maxWidth;
    private int minWidth;
    private int rotation;

    public LayoutSpec getParent() {
        return parent;
    }

    /**
     * Stored only; the class itself never reads rotation.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setLayout(RelativeLayout layout) {
        this.layout = layout; 
    }

    /**
     * Accepts any spec, including null, which clears the link.
     */
    public void setParent(LayoutSpec parent) { this.parent = parent; }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingBottom(int paddingBottom)
    {
        this.paddingBottom = paddingBottom;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setMarginStart(int marginStart) {
        this.marginStart = marginStart;
    }

    public int getMarginStart() {
        return marginStart;
    }

    public void setMarginEnd(int marginEnd) {
        this.marginEnd = marginEnd;
    }

    public int getMarginEnd() {
        return marginEnd;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getPriority() {
        return priority;
    }

    public int getViewType() {
        return viewType;
    }


    public RelativeLayout getLayout() {
        return layout;
    }
}
