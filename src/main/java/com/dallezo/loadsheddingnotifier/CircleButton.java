/*
 * Draws a round button: a black shadow, a translucent ring that grows out on press, and a filled
 * circle. The button's image is drawn on top. initialize reads the color and stroke width from
 * XML, builds the paints and sets up the animator. onSizeChanged then sets the geometry from the
 * view size. setPressed swaps the fill color and the shadow blur, then runs the animator. The
 * animator calls setAnimationProgress on each frame, which redraws through onDraw.
 */
package com.dallezo.loadsheddingnotifier;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class CircleButton extends ImageView
{
    private Paint fillPaint; // Shape color
    private Paint strokePaint; // Shape color
    private Paint shadowPaint;
    private int color = 0xFF000000; // Default black

    private int pressedColor;
    private BlurMaskFilter blurFilter;

    private int strokeWidth;
    private int centerX;
    private int centerY;
    private int radius; // Button radius (including stroke)
    private int innerRadius;

    private boolean pressed;
    private ObjectAnimator animator;
    private float animationProgress;


    public CircleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Adds adj to each RGB channel and caps it at 255, leaving alpha as it is; with adj 10,
     * 0xFF000000 becomes 0xFF0A0A0A.
     */
    private int adjustColor(int baseColor, int adj)
    {
        int alpha = Math.min(255, Color.alpha(baseColor));
        int red = Math.min(255, Color.red(baseColor) + adj);
        int green = Math.min(255, Color.green(baseColor) + adj);
        int blue = Math.min(255, Color.blue(baseColor) + adj);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Always runs from the full strokeWidth down to 0, whatever the current progress is.
     */
    private void animateRelease()
    {
        animator.setFloatValues(strokeWidth, 0);
        animator.start();
    }

    /**
     * Starts from the current progress, so pressing again during a release carries on from where
     * the ring is.
     */
    private void animatePress()
    {
        animator.setFloatValues(animationProgress, strokeWidth);
        animator.start();
    }

    private void initialize(Context ctx, AttributeSet attrs)
    {
        // BlurMaskFilter is not drawn under hardware acceleration, so this view uses a software
        // layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setFocusable(true);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        blurFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        shadowPaint.setMaskFilter(blurFilter);


        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Sets the default ring width to 4dp in pixels, for example 8 px at density 2.0.
        strokeWidth = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        int baseColor = 0xFF000000;

        if (attrs != null)
        {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            baseColor = a.getColor(0, baseColor);
            // These indices must match the attribute order in R.styleable.CircleButton.
            // The float dimension is truncated to whole pixels.
            strokeWidth = (int) a.getDimension(1, (float) strokeWidth);
            a.recycle();
        }

        // setColor sets up the paints, so it must run after they are created.
        setColor(baseColor);

        strokePaint.setStrokeWidth(strokeWidth);

        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // ObjectAnimator finds setAnimationProgress and getAnimationProgress by the property name,
        // so renaming them stops the animation. The 0,0 values are replaced before each start.
        animator = ObjectAnimator
                .ofFloat(this, "animationProgress", new float[]{0.0F, 0.0F});
        animator.setDuration((long) duration);
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The shadow has the same radius as the fill. When pressed, the offset is 0 and the blur
        // is removed, so the shadow is hidden.
        int shadowOffset = pressed?0:2;
       canvas.drawCircle(centerX, centerY+shadowOffset, radius - strokeWidth, shadowPaint);

        // The press ring grows out from under the fill as animationProgress runs to strokeWidth.
        canvas.drawCircle(centerX, centerY, innerRadius + animationProgress, strokePaint);
        // The fill is drawn last, so it covers the inner half of the ring.
        canvas.drawCircle(centerX, centerY, radius - strokeWidth, fillPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = h / 2;
        radius = Math.min(w, h) / 2;
        // For w=100, h=80 and strokeWidth=8, radius is 40 and innerRadius is 28. At progress 0 the
        // ring spans 24–32, hidden under the fill, which has radius 32. At progress 8 it spans
        // 32–40, reaching the edge.
        innerRadius = radius-strokeWidth-strokeWidth/2;
    }

    public void setAnimationProgress(float animationProgress)
    {
        this.animationProgress = animationProgress;
        invalidate();
    }

    public void setColor(int color)
    {
        this.color = color;
        this.pressedColor = adjustColor(color, 10);
        shadowPaint.setColor(0xFF000000);
        strokePaint.setAlpha(100);
        fillPaint.setColor(this.color);
        strokePaint.setColor(this.color);
        // setColor replaces the paint's alpha, so the stroke alpha has to be set after it.
        strokePaint.setAlpha(75);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);

        if (fillPaint != null)
            fillPaint.setColor(pressed ? pressedColor : color);

        if(pressed)
        {
            this.pressed = true;
            shadowPaint.setMaskFilter(null);
            animatePress();
        }
        else
        {
            this.pressed = false;
            shadowPaint.setMaskFilter(blurFilter);
            animateRelease();
        }
    }
}
