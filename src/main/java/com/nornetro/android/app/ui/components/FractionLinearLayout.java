/*
 * Positions the layout horizontally as a fraction of its own width: setFractionX stores the
 * fraction and sets x to that fraction times the width last reported by onSizeChanged.
 */
package com.nornetro.android.app.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FractionLinearLayout extends LinearLayout{

    private float fraction;
    private int width;

    public FractionLinearLayout(Context context,AttributeSet attrs) {
        super(context, attrs);
    }

    public FractionLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        width = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setFractionX(float fraction)
    {
        this.fraction = fraction;
        // Before the first size change width is 0, so x becomes 0; for example, 0.5 with a width
        // of 400 gives x 200.
        if(width>0)
            setX(fraction * width);
        else
        {
            setX(0);
        }
    }

    public float getFractionX()
    {
        return fraction;
    }
}
