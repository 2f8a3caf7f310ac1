/*
 * A collapsible legend that stacks colour-swatch and label items in an inflated container. Tapping
 * the container toggles it between its natural width and a fixed collapsed width, each over a 500
 * ms ValueAnimator that rewrites the container's layout width on every frame. The expanded flag is
 * shared state: the click handler reads it to pick a direction, addItem reads it to decide whether
 * to re-grow, and open and collapse set it when their animation starts, not when it ends.
 */
package com.evtavo.commonui.legend;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.o2.android.mynetwork.R;

public class LegendView extends LinearLayout {

    private LinearLayout container;
    private int fullWidth = -1;
    /**
     * Starts true, so items added before any tap make the legend grow to fit them.
     */
    private boolean expanded = true;
    
    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        View.inflate(getContext(), R.layout.legend_view, this);
        container = findViewById(R.id.legendContainer);

        // Because the flag flips as soon as an animation starts, a second tap while one is still
        // running starts the opposite animation at once.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup.LayoutParams params = container.getLayoutParams();
                if (expanded) {
                    collapse();
                } else {
                    open();
                }
                container.setLayoutParams(params);
            }
        });
    }

    /**
     * The label is held to one line with no ellipsis, so its full text counts toward the natural
     * width that open measures.
     */
    public void addItem(int color, String label) {
        // The item is inflated without a parent, so its XML layout params are not applied; the
        // WRAP_CONTENT params below take their place.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.legend_item, null);
        ImageView legendColor = item.findViewById(R.id.legendColor);
        legendColor.setBackgroundColor(color);
        TextView legendLabel = item.findViewById(R.id.legendLabel);
        legendLabel.setText(label);
        legendLabel.setMaxLines(1);
        legendLabel.setEllipsize(null);

        ViewGroup.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only items after the first get the 15 px top gap.
        if (container.getChildCount() != 0) {
            ((LayoutParams) params).topMargin = 15;
        }
        item.setLayoutParams(params);
        container.addView(item);

        // The width is re-animated to a natural width that now includes this item; a collapsed
        // legend keeps its collapsed width.
        if (expanded) {
            open();
        }
    }

    public int getCount() {
        return container.getChildCount();
    }

    public void open() {
        // This is read before measure, because measure overwrites the measured width with the
        // unconstrained natural size the animation grows to.
        int startWidth = container.getMeasuredWidth();
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(unspecified, unspecified);
        ValueAnimator widthAnimation = ValueAnimator.ofInt(startWidth, container.getMeasuredWidth());
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.width = value;
                container.setLayoutParams(params);
            }
        });
        widthAnimation.setDuration(500);
        widthAnimation.start();

        expanded = true;
    }

    public void collapse() {
        // fullWidth is recorded once, from the laid-out width, on the first collapse made while
        // expanded.
        if (fullWidth == -1) {
            if (expanded) {
                fullWidth = container.getWidth();
            }
        }

        final int collapsed = (int) getResources().getDimension(R.dimen.legend_collapsed_width);
        ValueAnimator widthAnimation = ValueAnimator.ofInt(container.getMeasuredWidth(), collapsed);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.width = value;
                container.setLayoutParams(params);
            }
        });
        widthAnimation.setDuration(500);
        widthAnimation.start();

        expanded = false;
    }
}
