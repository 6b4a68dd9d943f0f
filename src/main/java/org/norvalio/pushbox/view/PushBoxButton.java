/*
 * Button that keeps its own pressed flag and paints over its normal look. When pressed it adds a
 * semi-transparent fill and a blue frame of BORDER width; otherwise it draws a fully transparent
 * rect that leaves the default drawing as it is. setPressed stores the flag and invalidates, so
 * onDraw runs again with the new state.
 */
package org.norvalio.pushbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class PushBoxButton extends Button{
    
    /**
     * Own pressed flag, read by onDraw and returned by the isPressed override.
     */
    private boolean isPressed;
    private final float BORDER = 5f;
    
    public PushBoxButton(Context context) {
        super(context);
    }
    
    public PushBoxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PushBoxButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.isPressed){
            Paint paint = new Paint();
            // Alpha 0x7f lets the button's text show through the fill.
            paint.setColor(0x7fff6600);
            int w = super.getWidth();
            int h = super.getHeight();
            canvas.drawRect(0, 0, w, h,paint);
            
            Paint linePaint = new Paint();
            linePaint.setColor(Color.BLUE);
            linePaint.setStrokeWidth(BORDER);
            //right
            canvas.drawLine(w, 0, w, h, linePaint);
            //bottom
            canvas.drawLine(0, h, w, h, linePaint);
            //left
            canvas.drawLine(0, 0, 0, h, linePaint);
            //top
            canvas.drawLine(0, 0, w, 0, linePaint);
        }else{
            Paint paint = new Paint();
            paint.setColor(0x00ffffff);
            int w = super.getWidth();
            int h = super.getHeight();
            canvas.drawRect(0, 0, w, h,paint);
        }
    }

    @Override
    public boolean isPressed() {
        return isPressed;
    }

    @Override
    public void setPressed(boolean isPressed) {
        this.isPressed = isPressed;
        // Forces a redraw so the overlay appears or disappears at once.
        invalidate();
    }
}
