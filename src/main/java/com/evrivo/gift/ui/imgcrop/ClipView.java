/*
 * Darkens the area above and below a centered square whose side is the view width plus
 * BORDERDISTANCE, using translucent black. It then outlines that square with 2-pixel white lines,
 * reusing one Paint for every draw.
 */
package com.evrivo.gift.ui.imgcrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View{
    
    public final static int BORDERDISTANCE = 0;
    
    private Paint mPaint = new Paint();
    
    public ClipView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClipView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView (Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // With BORDERDISTANCE at zero the square is exactly as wide as the view. For example, on a
        // 1080 by 1920 view the top band ends at (1920 - 1080) / 2 = 420 and the bottom band
        // starts at 1500.
        int borderlength =  width + BORDERDISTANCE;
        mPaint.setColor(0xaa000000);
        canvas.drawRect(0, 0, width, (height - borderlength)/2, mPaint);
        canvas.drawRect(0,(height + borderlength)/2, width, height, mPaint);
        canvas.drawRect(0,(height - borderlength) / 2, 0, (height + borderlength)/2, mPaint);
        canvas.drawRect(borderlength, (height - borderlength) / 2, width, (height + borderlength)/2, mPaint);
        mPaint.setColor(Color.WHITE);
        // The stroke width is set only after the fills, and each onDraw starts by resetting the
        // color, so the next frame's bands are dark again.
        mPaint.setStrokeWidth(2);
        canvas.drawLine(0, (height - borderlength)/2, width + BORDERDISTANCE,(height - borderlength)/2, mPaint);
        canvas.drawLine(0, (height + borderlength)/2, width + BORDERDISTANCE,(height + borderlength)/2, mPaint);
        canvas.drawLine(0, (height - borderlength)/2, 0,(height + borderlength)/2, mPaint);
        canvas.drawLine(width + BORDERDISTANCE, (height - borderlength)/2, width + BORDERDISTANCE,(height + borderlength)/2, mPaint);
    }
    
}
