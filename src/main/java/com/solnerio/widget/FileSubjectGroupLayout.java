/*
 * Lays out its first two children side by side: child 0 on the left and child 1 right after it,
 * each centred vertically. Measuring sizes child 1 first and gives child 0 only the width left
 * over, so the right-hand view keeps its natural width and the left one shrinks. The layout params
 * generators make every child carry MarginLayoutParams, which getMarginLayoutParams relies on when
 * it casts.
 */
package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FileSubjectGroupLayout extends ViewGroup {

    private static final String TAG = "FileSubjectGroupLayout";

    public FileSubjectGroupLayout(Context context) {
        super(context);
    }

    public FileSubjectGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileSubjectGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The default pass records the spec's size as this view's measured width, which later
        // bounds the width given to child 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final View fileView = getChildAt(0);
        final View subjectView = getChildAt(1);

        MarginLayoutParams fileLp = getMarginLayoutParams(fileView);
        MarginLayoutParams subjectLp = getMarginLayoutParams(subjectView);

        // Horizontal padding plus both children's side margins, deducted before child 1 is
        // measured.
        int usedWidth = getPaddingLeft() + getPaddingRight() + fileLp.leftMargin + fileLp.rightMargin + subjectLp.leftMargin + subjectLp.rightMargin;

        int usedHeight = getPaddingTop() + getPaddingBottom();

        measureChildWithMargins(subjectView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);

        // Child 0 gets AT_MOST the remainder: with a measured width of 400, 20 used by padding and
        // margins and child 1 at 150, it may take up to 230.
        measureChild(fileView, MeasureSpec.makeMeasureSpec(getMeasuredWidth() - ((subjectView.getMeasuredWidth() + usedWidth)), MeasureSpec.AT_MOST),
                heightMeasureSpec);

        // Height is the taller child plus its vertical margins; child heights of 40 and 60 with no
        // margins give 60.
        this.setMeasuredDimension(widthMeasureSpec, Math.max(
                fileView.getMeasuredHeight() + fileLp.topMargin + fileLp.bottomMargin,
                subjectView.getMeasuredHeight() + subjectLp.topMargin + subjectLp.bottomMargin
        ));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final View fileView = getChildAt(0);
        final View subjectView = getChildAt(1);

        MarginLayoutParams fileLp = getMarginLayoutParams(fileView);
        MarginLayoutParams subjectLp = getMarginLayoutParams(subjectView);

        int height = b - t;

        // Centres child 0 in this view's height without its margins, so in a 60-pixel view a
        // 40-pixel child starts at 10.
        int topStar = (height - fileView.getMeasuredHeight()) / 2;

        int fileLeft = fileLp.leftMargin;
        fileView.layout(fileLeft, topStar, fileLeft + fileView.getMeasuredWidth(), topStar + fileView.getMeasuredHeight());

        // Child 1 starts after child 0's width and both facing margins; it is centred and then
        // shifted down by its top margin.
        int subjectLeft = fileLeft + fileView.getMeasuredWidth() + fileLp.rightMargin + subjectLp.leftMargin;
        subjectView.layout(subjectLeft, (height - subjectView.getMeasuredHeight()) / 2 + subjectLp.topMargin,
                subjectLeft + subjectView.getMeasuredWidth(), (height - subjectView.getMeasuredHeight()) / 2 + subjectLp.topMargin + subjectView.getMeasuredHeight());
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }


    private MarginLayoutParams getMarginLayoutParams(View view) {
        return ((MarginLayoutParams) view.getLayoutParams());
    }
}
