/*
 * A text view that replaces its typeface with a bold Garamond font loaded from the app assets.
 * Every constructor applies the font, so it takes effect whether the view is built in code or
 * inflated from XML.
 */
package com.lorbenex.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NetCastTextView extends AppCompatTextView {
    public NetCastTextView(Context context) {
        super(context);
        setFont(context);
    }

    public NetCastTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public NetCastTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context);
    }

    private void setFont(Context context) {
        // If the asset is missing or unreadable, the error is only printed and the view keeps the
        // default typeface.
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/AGaramond-Bold.otf" ));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
