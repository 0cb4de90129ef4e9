/*
 * Keeps the selection as two normalized numbers, normalizedMinValue <= normalizedMaxValue, both in
 * [0, 1]. valueToNormalized and normalizedToValue convert to and from the caller's bounds, and
 * normalizedToScreen and screenToNormalized convert to and from pixels. A touch first picks a
 * thumb with evalPressedThumb; each move then goes through trackTouchEvent, which moves only that
 * thumb and keeps the order, and through reportIfChanged, which calls the listener only when the
 * converted values differ from those last reported. Drawing reads the same two numbers, so setters
 * and drags both end in invalidate().
 */
package com.calverex.yoke.custom.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum, drawn over a
 * background bitmap (the trim screen's strip of video frames). Values are kept normalized to
 * [0, 1] and converted back to the number type of the bounds given to the constructor.
 *
 * @param <T> Integer, Long, Float or Double (the type of the bounds)
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int THUMB_WIDTH_DP = 12;
    private static final int BAR_HEIGHT_DP = 40;
    private static final int BORDER_DP = 2;

    /**
     * Kept only for its runtime class, which decides the number type that normalizedToValue
     * returns.
     */
    private final T absoluteMinValue;
    private final double absoluteMin;
    private final double absoluteMax;
    private Bitmap mBackground;

    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;

    private final float thumbWidth;
    private final float barHeight;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /** The thumb being dragged: MIN, MAX or none (null). */
    private enum Thumb { MIN, MAX }

    private Thumb pressedThumb = null;
    /**
     * The values last reported to the listener, or the values at touch-down; reportIfChanged
     * compares against them.
     */
    private T lastReportedMin;
    private T lastReportedMax;
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * Reports the selected values after a thumb was dragged.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Bitmap background, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        this.mBackground = background;
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = THUMB_WIDTH_DP * density;
        barHeight = BAR_HEIGHT_DP * density;
        mPaint.setStrokeWidth(BORDER_DP * density);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Replaces the background strip (null draws a plain dark bar).
     */
    public void drawBackground(Bitmap background) {
        mBackground = background;
        invalidate();
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    /**
     * Moves the left thumb; it never passes the right thumb nor leaves [min, max].
     */
    public void setSelectedMinValue(T value) {
        // A value below the absolute minimum normalizes below 0 and is clamped to 0; a value
        // beyond the current right thumb stops at that thumb.
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(valueToNormalized(value), normalizedMaxValue)));
        invalidate();
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * Moves the right thumb; it never passes the left thumb nor leaves [min, max].
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue)));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar falls back to 200 pixels; otherwise it takes the full
        // size the parent offers.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) barHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // The parent's size caps the bar height even in EXACTLY mode: at density 2.0 the bar
            // wants 80 px, and a 60 px spec gives 60.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track runs between the thumb centres at 0 and 1, leaving half a thumb of margin on
        // each side so the thumbs fit inside the view.
        float left = thumbWidth / 2;
        float right = getWidth() - thumbWidth / 2;
        float bottom = getHeight();
        mRect.set(left, 0, right, bottom);
        if (mBackground != null) {
            canvas.drawBitmap(mBackground, new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight()), mRect, mBitmapPaint);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawRect(mRect, mPaint);
        }

        // Example: a width of 300 px and a thumb of 24 px leave 276 usable px, so 0.25 lands at 12
        // + 69 = 81 px.
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        // Shade what lies outside the selection.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        canvas.drawRect(left, 0, minX, bottom, mPaint);
        canvas.drawRect(maxX, 0, right, bottom, mPaint);

        // Frame the selection and draw both thumbs.
        mPaint.setColor(0xFFFF9800);
        mPaint.setStyle(Paint.Style.STROKE);
        float half = mPaint.getStrokeWidth() / 2;
        canvas.drawRect(minX, half, maxX, bottom - half, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        // drawThumb overwrites mRect, so it has to run after the background, which was drawn
        // through the same rect.
        drawThumb(canvas, minX, Thumb.MIN == pressedThumb);
        drawThumb(canvas, maxX, Thumb.MAX == pressedThumb);
    }

    private void drawThumb(Canvas canvas, float centerX, boolean pressed) {
        mPaint.setColor(pressed ? 0xFFFFC107 : 0xFFFF9800);
        mRect.set(centerX - thumbWidth / 2, 0, centerX + thumbWidth / 2, getHeight());
        canvas.drawRoundRect(mRect, thumbWidth / 4, thumbWidth / 4, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                if (pressedThumb == null) {
                    // A touch away from both thumbs goes to the default handling and leaves
                    // pressedThumb null, so later move and up events change nothing.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag while a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Baseline for reportIfChanged, so a press without movement reports nothing.
                lastReportedMin = getSelectedMinValue();
                lastReportedMax = getSelectedMaxValue();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event.getX());
                    // The listener is called during the drag as well as on release, each time the
                    // converted values change.
                    reportIfChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    trackTouchEvent(event.getX());
                    reportIfChanged();
                }
                // Falls through to release the thumb.
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = null;
                setPressed(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void reportIfChanged() {
        T min = getSelectedMinValue();
        T max = getSelectedMaxValue();
        // Compares the converted values, so with Integer bounds 0 to 10 on a 276-pixel track the
        // listener fires about once per 27.6 pixels of drag, not on every move event.
        if (!min.equals(lastReportedMin) || !max.equals(lastReportedMax)) {
            lastReportedMin = min;
            lastReportedMax = max;
            if (listener != null) {
                listener.onRangeSeekBarValuesChanged(this, min, max);
            }
        }
    }

    private void trackTouchEvent(float x) {
        double normalized = screenToNormalized(x);
        if (Thumb.MIN == pressedThumb) {
            // A dragged thumb stops at the other thumb instead of passing it; the two may meet and
            // give an empty range.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }

    /**
     * The thumb whose centre is within a thumb width of x; when both are, the nearer one (the
     * right one when they overlap at the start, so the range can still grow).
     */
    private Thumb evalPressedThumb(float x) {
        float dMin = Math.abs(x - normalizedToScreen(normalizedMinValue));
        float dMax = Math.abs(x - normalizedToScreen(normalizedMaxValue));
        // The hit zone reaches a full thumb width on either side of a centre, twice the drawn
        // half-width.
        boolean minHit = dMin <= thumbWidth;
        boolean maxHit = dMax <= thumbWidth;
        if (minHit && maxHit) {
            if (dMin == dMax) {
                // On a tie, for example both thumbs at one spot, MAX is chosen unless the left
                // thumb is already at 1, where only MIN can still move left.
                return normalizedMinValue >= 1d ? Thumb.MIN : Thumb.MAX;
            }
            return dMin < dMax ? Thumb.MIN : Thumb.MAX;
        }
        return minHit ? Thumb.MIN : (maxHit ? Thumb.MAX : null);
    }

    private float normalizedToScreen(double normalized) {
        return (float) (thumbWidth / 2 + normalized * (getWidth() - thumbWidth));
    }

    private double screenToNormalized(float x) {
        float usable = getWidth() - thumbWidth;
        // Before layout the width is 0, so usable is negative and every x maps to 0 rather than
        // being divided by a non-positive width.
        if (usable <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - thumbWidth / 2) / usable));
    }

    private double valueToNormalized(T value) {
        if (absoluteMax == absoluteMin) {
            // Equal bounds would divide by zero, so every value then maps to 0.
            return 0d;
        }
        // For bounds 0 and 10000, a value of 2500 gives 0.25.
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            // Integer and Long results are rounded, not truncated: 0.26 of bounds 0 to 10 is 2.6,
            // returned as 3.
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        return (T) Double.valueOf(v);
    }
}
