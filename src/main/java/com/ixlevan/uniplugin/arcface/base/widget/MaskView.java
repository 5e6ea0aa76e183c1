/*
 * A View that fills its whole area with a cover colour and cuts transparent rounded-rectangle
 * holes where reDrawAnchorView has placed them. Drawing goes into an offscreen layer sized by
 * bounds, which onSizeChanged keeps equal to the view size. reDrawAnchorView only adds shapes to
 * clipPath, so holes build up over successive calls, and onDraw repaints all of them each time.
 */
package com.ixlevan.uniplugin.arcface.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevan.uniplugin.arcface.base.utils.UnitUtils;

public class MaskView extends View {

    Paint paint;

    int mPadding;
    int mRoundCorner;
    int mCoverColor;
    RectF bounds ;
    Path clipPath;
    PorterDuffXfermode porterDuffXfermode ;
    public MaskView(Context context) {
        super(context);
        initView(context);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPadding = UnitUtils.dip2px(context, 100);
        // A radius of 0 makes the holes square-cornered rectangles.
        mRoundCorner = UnitUtils.dip2px(context, 0);
        mCoverColor = Color.BLACK;
        bounds = new RectF();
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        clipPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawAnchorMask(canvas);
    }

    /**
     * Draws a rectangle inset by mPadding on every side, then the cover with SRC_OUT, which keeps
     * the cover only where nothing was drawn yet, so the inset area keeps the first shape's
     * colour.
     */
    void drawPaddingMask(Canvas canvas){
        canvas.drawRoundRect(
                mPadding,
                mPadding,
                getWidth() - mPadding,
                getHeight() - mPadding,
                mRoundCorner,
                mRoundCorner,
                paint);

        paint.setColor(mCoverColor);
        paint.setXfermode(porterDuffXfermode);

        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        paint.setXfermode(null);
    }

    public void reDrawAnchorView(float l,float t,float r,float b){
        // Coordinates are in view pixels. The path is never reset, so each call adds another hole
        // next to the earlier ones. postInvalidate allows calls from threads other than the UI
        // thread.
        clipPath.addRoundRect(l,t,r,b,mRoundCorner,mRoundCorner,Path.Direction.CW);
        postInvalidate();
    }

    void drawAnchorMask(Canvas canvas){
        // The offscreen layer isolates the clearing below. restoreToCount(save) composites the
        // layer back and also pops the inner save in one step.
        int save = canvas.saveLayer(bounds, paint);
        canvas.save();
        canvas.drawColor(mCoverColor);
        canvas.clipPath(clipPath);
        // SRC replaces the pixels inside the clip with transparency; drawing a transparent colour
        // with normal blending would leave the cover unchanged.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        canvas.restoreToCount(save);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Until the first size change, bounds is empty and serves as the layer bounds for
        // saveLayer.
        bounds.set(0,0,getWidth(),getHeight());
    }

    /**
     * No invalidate is issued here, so a new colour shows only on the next redraw, e.g. after
     * reDrawAnchorView.
     */
    public void setCoverColor(int color){
        mCoverColor = color;
    }

}
