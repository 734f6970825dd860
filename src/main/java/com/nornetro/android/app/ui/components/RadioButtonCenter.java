/*
 * Draws a radio button's indicator centered horizontally. The constructor keeps the android:button
 * drawable from the XML and gives the superclass a transparent one, and onDraw paints the kept
 * drawable itself after the normal text drawing.
 */
package com.nornetro.android.app.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.nornetro.android.app.R;

public class RadioButtonCenter extends RadioButton {

    Drawable buttonDrawable;

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        // Reads android:button at its index in R.styleable.CompoundButton.
        buttonDrawable = attributes.getDrawable(R.styleable.CompoundButton_android_button);
        // Without this the superclass would also draw the indicator in its usual place.
        setButtonDrawable(android.R.color.transparent); // remove the default drawable

        attributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the button drawable horizontally centered
        if(buttonDrawable != null) {
            // Copies the view's state so the checked and pressed images follow the button.
            buttonDrawable.setState(getDrawableState());
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();

            int y = 0;


            // Other vertical gravities, such as TOP, keep y at 0; for example, a view 48 high with
            // a drawable 32 high and CENTER_VERTICAL gives y 8.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            int buttonWidth = buttonDrawable.getIntrinsicWidth();
            // Example: a width of 100 and a drawable 32 wide give a left edge of 34.
            int buttonLeft = (getWidth() - buttonWidth) / 2;
            buttonDrawable.setBounds(buttonLeft, y, buttonLeft + buttonWidth, y + height);
            buttonDrawable.draw(canvas);
        }
    }
}
