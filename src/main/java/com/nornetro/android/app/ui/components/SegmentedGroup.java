/*
 * A RadioGroup that draws its child buttons as one segmented control. Each time it inflates or its
 * colours change, updateChildren restyles every child by its position: the first gets left-rounded
 * drawables, inner ones middle drawables, and the last right-rounded ones. A lone child gets the
 * default drawables. styleButton builds the text colours and the checked/unchecked background for
 * one child from the shared tintColor, checkedTextColor and strokeWidth fields.
 */
package com.nornetro.android.app.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.nornetro.android.app.R;

public class SegmentedGroup extends RadioGroup {
    /**
     * Field initialisers run after the RadioGroup constructor returns, so getResources() already
     * has the context here.
     */
    private Resources resources = getResources();
    private int tintColor = resources.getColor(R.color.radio_button_selected_color);
    private int checkedTextColor = Color.WHITE;
    /**
     * One dip converted to pixels and truncated by the cast: density 3.0 gives 3 px, 1.5 gives 1
     * px, and 0.75 gives 0 px.
     */
    private int strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
            resources.getDisplayMetrics());


    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedGroup(Context context) {
        super(context);
    }


    /**
     * Children declared in XML exist only once inflation is done, so styling is first applied
     * here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateChildren();
    }

    /**
     * This set the tint that fills the radio button when checked
     * @param tintColor the desired color int
     */
    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        updateChildren();
    }

    /**
     * This set the tint used to fill the radio border and its text color when not checked
     * And the text color when checked
     * @param fillColor the desired color for the border and the text when unchecked
     * @param checkedTextColor the desired color for the text when checked
     */
    public void setColors(int fillColor, int checkedTextColor) {
        this.tintColor = fillColor;
        this.checkedTextColor = checkedTextColor;
        updateChildren();
    }

    /**
     * Safe to call again: each call rebuilds the layout params and backgrounds from the current
     * fields. Every child must be a Button, because styleButton casts to one.
     */
    public void updateChildren(){
        int count = super.getChildCount();
        if (count > 1) {
            // Negative right margin overlaps neighbouring borders so they are drawn once
            View view = getChildAt(0);
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            // Only width, height and weight are carried over, so any margins or gravity set in XML
            // on the child are lost.
            LayoutParams params2 = new LayoutParams(params.width, params.height, params.weight);
            params2.setMargins(0, 0, -strokeWidth, 0);

            view.setLayoutParams(params2);
            styleButton(getChildAt(0),
                    R.drawable.radio_checked_left,
                    R.drawable.radio_unchecked_left);

            for (int i = 1; i < count - 1; i++) {
                styleButton(getChildAt(i),
                        R.drawable.radio_checked_middle,
                        R.drawable.radio_unchecked_middle);

                view = getChildAt(i);
                params = (LayoutParams) view.getLayoutParams();
                params2 = new LayoutParams(params.width, params.height, params.weight);
                params2.setMargins(0, 0, -strokeWidth, 0);

                view.setLayoutParams(params2);
            }


            // The last child keeps its layout params and gets no negative margin, because nothing
            // lies to its right.
            styleButton(getChildAt(count - 1),
                    R.drawable.radio_checked_right,
                    R.drawable.radio_unchecked_right);
        } else if (count == 1) {
            styleButton(getChildAt(0),
                    R.drawable.radio_checked_default,
                    R.drawable.radio_unchecked_default);
        }
    }

    private void styleButton(View button, int checkedRid, int unCheckedRid) {
        // The first matching state wins, so a pressed button is grey whether or not it is checked.
        // Otherwise text is tintColor when unchecked and checkedTextColor when checked.
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked},
                new int[]{-android.R.attr.state_pressed, android.R.attr.state_checked},
                }, new int[] {
                Color.GRAY,
                tintColor,
                checkedTextColor,
                });

        ((Button)button).setTextColor(colorStateList);

        // The drawables must be GradientDrawable shapes or the casts below throw. mutate() gives
        // this button its own drawable state, so recolouring it does not change other users of the
        // same resource.
        Drawable checked = resources.getDrawable(checkedRid).mutate();
        Drawable unchecked = resources.getDrawable(unCheckedRid).mutate();

        ((GradientDrawable) checked).setColor(tintColor);
        ((GradientDrawable) unchecked).setStroke(strokeWidth, tintColor);

        // The checked segment is filled with the tint, and the unchecked one is only outlined in
        // it with strokeWidth.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked},unchecked);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checked);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            button.setBackgroundDrawable(stateListDrawable);
        else
            button.setBackgroundDrawable(stateListDrawable);

    }
}
