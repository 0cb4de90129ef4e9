package com.calverex.yoke.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * A focus marker: once laid out, the view moves itself so that it is centred on (x, y) of its
 * parent and draws a square outline over its whole size. It removes itself after a second.
 */
public class CameraFocus extends View {

    private static final long SHOW_TIME_MS = 1000;

    private final float mCenterX;
    private final float mCenterY;
    private final Paint mPaint;

    public CameraFocus(Context context, float x, float y) {
        super(context);
        mCenterX = x;
        mCenterY = y;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTranslationX(mCenterX - getLeft() - w / 2f);
        setTranslationY(mCenterY - getTop() - h / 2f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(CameraFocus.this);
                }
            }
        }, SHOW_TIME_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mPaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
    }
}
