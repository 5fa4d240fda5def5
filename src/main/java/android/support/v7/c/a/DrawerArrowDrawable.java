/*
 * Draws a bars-to-arrow icon. The constructor reads the theme values through the setters, and most
 * setters store a value and invalidate only when it changes. draw rebuilds one shared path from
 * the current progress, then strokes it with the shared paint on a translated and rotated canvas.
 * The paint's stroke width sets the thickness, the spacing between bars and the derived
 * maxCutForBarSize, so the stroke width must be set before a draw gives the right geometry.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.appcompat.R;

/**
 * Draws three bars that turn into an arrow as setProgress(float) goes from 0 to 1; colour,
 * thickness, gap and sizes come from the DrawerArrowToggle theme attributes.
 */
public class DrawerArrowDrawable extends Drawable {
    /**
     * The angle the outer bars reach at progress 1; it is also used to derive maxCutForBarSize.
     */
    private static final float ARROW_HEAD_ANGLE = (float) Math.toRadians(45.0d);
    private float arrowHeadLength;
    private float arrowShaftLength;
    private float barLength;
    /**
     * Taken from drawableSize and returned as both intrinsic width and height.
     */
    private final int size;
    private float barGap;
    private boolean spin;
    /**
     * Half the stroke width times cos 45°, so a thickness of 2 gives about 0.707. This is how far
     * each end of the middle bar is trimmed, and how far the outer bars overshoot, at full
     * progress.
     */
    private float maxCutForBarSize;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private boolean verticalMirror = false;
    private int direction = 2;
    /**
     * Not clamped, so values outside 0 to 1 extrapolate every lerp in draw.
     */
    private float progress;

    public DrawerArrowDrawable(Context context) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // The values come from the drawerArrowStyle theme attribute, falling back to the base
        // style. The array is recycled at the end, after the last read.
        TypedArray array = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        setColor(array.getColor(R.styleable.DrawerArrowToggle_color, 0));
        // Paint starts with a stroke width of 0, so a thickness of 0 takes the no-change path and
        // leaves maxCutForBarSize at 0.
        setBarThickness(array.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        setSpinEnabled(array.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        setGapSize(Math.round(array.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.size = array.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        // barLength and arrowHeadLength are rounded to whole pixels; arrowShaftLength keeps its
        // fraction.
        this.barLength = Math.round(array.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.arrowHeadLength = Math.round(array.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowShaftLength = array.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        array.recycle();
    }

    /**
     * Linear interpolation: amount 0 gives start and 1 gives end, e.g. lerp(10, 20, 0.25) = 12.5.
     */
    private static float lerp(float start, float end, float amount) {
        return ((end - start) * amount) + start;
    }

    public void setBarThickness(float thickness) {
        if (this.paint.getStrokeWidth() != thickness) {
            this.paint.setStrokeWidth(thickness);
            // This must be recomputed whenever the thickness changes, because draw reads it for
            // both the cut and the outer bars' end point.
            this.maxCutForBarSize = (float) ((thickness / 2.0f) * Math.cos(ARROW_HEAD_ANGLE));
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        if (color != this.paint.getColor()) {
            this.paint.setColor(color);
            invalidateSelf();
        }
    }

    public void setSpinEnabled(boolean spin) {
        if (this.spin != spin) {
            this.spin = spin;
            invalidateSelf();
        }
    }

    public void setGapSize(float gap) {
        if (gap != this.barGap) {
            this.barGap = gap;
            invalidateSelf();
        }
    }

    public void setVerticalMirror(boolean flipped) {
        if (this.verticalMirror != flipped) {
            this.verticalMirror = flipped;
            invalidateSelf();
        }
    }

    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        float rotationSign;
        boolean flipToRtl;
        Rect bounds = getBounds();
        // direction is always 2 here, so the default branch runs. 0 never flips, 1 always flips,
        // 3 flips in LTR, and the rest flip in RTL.
        switch (this.direction) {
            case 0:
                flipToRtl = false;
                break;
            case 1:
                flipToRtl = true;
                break;
            case 3:
                if (DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR) {
                    flipToRtl = true;
                    break;
                } else {
                    flipToRtl = false;
                    break;
                }
            default:
                if (DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    flipToRtl = true;
                    break;
                } else {
                    flipToRtl = false;
                    break;
                }
        }
        // The hypotenuse of legs arrowHeadLength is arrowHeadLength * √2, e.g. 6 gives ≈ 8.49;
        // the outer bars reach this length at full progress.
        float arrowHeadBarLength = (float) Math.sqrt(2.0f * this.arrowHeadLength * this.arrowHeadLength);
        float topBottomArrowSize = lerp(this.barLength, arrowHeadBarLength, this.progress);
        float middleBarLength = lerp(this.barLength, this.arrowShaftLength, this.progress);
        // The value is rounded, so small cuts vanish: a maximum of 0.707 at progress 0.5 gives
        // 0.35, which rounds to 0.
        float middleBarCut = Math.round(lerp(0.0f, this.maxCutForBarSize, this.progress));
        float arrowAngle = lerp(0.0f, ARROW_HEAD_ANGLE, this.progress);
        // In LTR the rotation runs from -180 to 0, and in RTL from 0 to 180. Progress 0.5 in LTR
        // gives -90.
        float canvasRotate = lerp(flipToRtl ? 0.0f : -180.0f, flipToRtl ? 180.0f : 0.0f, this.progress);
        // At progress 1 with arrowHeadLength 6, the size is about 8.49 at 45°, so the width and
        // height both round to 6 and each arrow-head leg is exactly arrowHeadLength.
        float arrowWidth = Math.round(Math.cos(arrowAngle) * topBottomArrowSize);
        float arrowHeight = Math.round(topBottomArrowSize * Math.sin(arrowAngle));
        // Rewinding clears the previous frame's lines while keeping the path's storage for reuse.
        this.path.rewind();
        float topBottomPadding = this.barGap + this.paint.getStrokeWidth();
        float barStartX = -middleBarLength / 2.0f;
        // Outer bars start a gap plus one stroke away from the middle bar and end at
        // -maxCutForBarSize at full progress.
        float edgeEnd = lerp(topBottomPadding, -this.maxCutForBarSize, this.progress);
        // The middle bar is centred on x 0 and shortened by middleBarCut at both ends.
        this.path.moveTo(barStartX + middleBarCut, 0.0f);
        this.path.rLineTo(middleBarLength - (2.0f * middleBarCut), 0.0f);
        // Both outer bars start at the middle bar's left end and mirror each other about y 0.
        this.path.moveTo(barStartX, edgeEnd);
        this.path.rLineTo(arrowWidth, arrowHeight);
        this.path.moveTo(barStartX, -edgeEnd);
        this.path.rLineTo(arrowWidth, -arrowHeight);
        this.path.close();
        // Saving here and restoring after drawPath keeps the translate and rotate from affecting
        // later drawing on the canvas.
        canvas.save();
        float strokeWidth = this.paint.getStrokeWidth();
        float barsHeight = (3.0f * strokeWidth) + (this.barGap * 2.0f);
        // Integer division makes the inset even. With height 24, stroke 2 and gap 3, barsHeight is
        // 12, the inset is 12/4*2 = 6, and centerY is 3 + 3 + 6 = 12.
        float topInset = (float) ((((int) (bounds.height() - barsHeight)) / 4) * 2);
        float centerY = (float) ((1.5d * strokeWidth) + this.barGap + topInset);
        canvas.translate(bounds.centerX(), centerY);
        if (this.spin) {
            // The spin direction reverses when exactly one of RTL and verticalMirror holds.
            if (flipToRtl ^ this.verticalMirror) {
                rotationSign = -1.0f;
            } else {
                rotationSign = 1.0f;
            }
            canvas.rotate(canvasRotate * rotationSign);
        } else if (flipToRtl) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, this.paint);
        canvas.restore();
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter cf) {
        // Unlike the other setters, this one invalidates even when the filter is unchanged.
        this.paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicHeight() {
        return this.size;
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicWidth() {
        return this.size;
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // TRANSLUCENT is reported whatever the colour or alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
