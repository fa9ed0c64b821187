// Stand-in for the RangeBar widget library (not served by any registry): a bar of whole kilometre ticks
// from 1 up, whose right pin is set by code or dragged, reporting each change to its listener.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This stub fixes the ticks at 1 to 30 and never reads its XML attributes, unlike the library's
 * RangeBar, where tick start, end and interval come from attributes or setters.
 */
public class RangeBar extends View {

    private static final int TICK_START = 1;
    private static final int TICK_COUNT = 30;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mLeftIndex = 0;
    private int mRightIndex = TICK_COUNT - 1;
    private OnRangeBarChangeListener mListener;

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.rgb(3, 169, 244));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * mDensity);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Puts the right pin on the tick with this value, e.g. 10 on index 9.
     */
    public void setSeekPinByValue(float value) {
        moveRightPin(Math.round(value) - TICK_START);
    }

    private void moveRightPin(int index) {
        mRightIndex = Math.max(mLeftIndex, Math.min(TICK_COUNT - 1, index));
        invalidate();
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex,
                    String.valueOf(mLeftIndex + TICK_START), String.valueOf(mRightIndex + TICK_START));
        }
    }

    private float tickX(int index) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 32 * mDensity;
        return getPaddingLeft() + 16 * mDensity + width * index / (TICK_COUNT - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the right pin moves here, and the left pin stays on index 0, whereas the library's
        // RangeBar in range mode drags whichever pin is touched.
        if (!isEnabled()) {
            return false;
        }
        float step = tickX(1) - tickX(0);
        int index = Math.round((event.getX() - tickX(0)) / step);
        if (index != mRightIndex) {
            moveRightPin(index);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (56 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 2 / 3f;
        mPaint.setStrokeWidth(2 * mDensity);
        canvas.drawLine(tickX(0), y, tickX(TICK_COUNT - 1), y, mPaint);
        float x = tickX(mRightIndex);
        canvas.drawCircle(x, y, 8 * mDensity, mPaint);
        canvas.drawText(String.valueOf(mRightIndex + TICK_START), x, y - 14 * mDensity, mPaint);
    }
}
