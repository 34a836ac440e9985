package com.valtavo.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The dashboard's session circle: a grey ring with the part still left drawn over it. The start
 * angle is the part used up (0 = full circle, 360 = empty). A jump back of at least 30 degrees
 * (time added) plays a short blink and tells the one-plus listener when it ends.
 */
public class CircleTimerView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float startAngle;
    private Animation.AnimationListener onePlusListener;

    public CircleTimerView(Context context) {
        this(context, null);
    }

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x2B, 0xB6, 0x73));
    }

    /** Back to a full circle, with any running animation stopped. */
    public void reset() {
        clearAnimation();
        startAngle = 0f;
        invalidate();
    }

    public void setStartAngle(Float angle) {
        float value = Math.max(0f, Math.min(360f, angle));
        boolean timeAdded = startAngle - value >= 30f;
        startAngle = value;
        invalidate();
        if (timeAdded && onePlusListener != null) {
            AlphaAnimation blink = new AlphaAnimation(0.3f, 1f);
            blink.setDuration(600);
            blink.setAnimationListener(onePlusListener);
            startAnimation(blink);
        }
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setOnePlusAnimator(Animation.AnimationListener listener) {
        this.onePlusListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        canvas.drawArc(bounds, -90f + startAngle, 360f - startAngle, false, arcPaint);
    }
}
