package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;

/**
 * Draws three bars that turn into an arrow as progress c(float) goes from 0 to 1; colour,
 * thickness, gap and sizes come from the DrawerArrowToggle theme attributes.
 */
public class b extends Drawable {
    /**
     * 45 degrees in radians: the angle the two outer bars reach at full progress.
     */
    private static final float b = (float) Math.toRadians(45.0d);
    private float c;
    private float e;
    private float d;
    private final int i_3;
    private float f;
    private boolean g;
    private float l;
    private final Paint a = new Paint();
    private final Path h = new Path();
    private boolean j_2 = false;
    private int m = 2;
    private float k;

    public b(Context context) {
        this.a.setStyle(Paint.Style.STROKE);
        this.a.setStrokeJoin(Paint.Join.MITER);
        this.a.setStrokeCap(Paint.Cap.BUTT);
        this.a.setAntiAlias(true);
        TypedArray array = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        a(array.getColor(R.styleable.DrawerArrowToggle_color, 0));
        a(array.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        a(array.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        b(Math.round(array.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        // One pixel size serves as both intrinsic width and height, so the drawable is square.
        this.i_3 = array.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.d = Math.round(array.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.c = Math.round(array.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.e = array.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        array.recycle();
    }

    /**
     * Linear interpolation: amount 0 gives start and 1 gives end, e.g. a(10, 20, 0.25) = 12.5.
     */
    private static float a(float start, float end, float amount) {
        return ((end - start) * amount) + start;
    }

    public void a(float thickness) {
        if (this.a.getStrokeWidth() != thickness) {
            this.a.setStrokeWidth(thickness);
            // Half the stroke projected onto 45 degrees, e.g. thickness 4 gives 2 * cos45 ≈ 1.41;
            // it trims the middle bar and moves the outer bars at full progress.
            this.l = (float) ((thickness / 2.0f) * Math.cos(b));
            invalidateSelf();
        }
    }

    public void a(int color) {
        if (color != this.a.getColor()) {
            this.a.setColor(color);
            invalidateSelf();
        }
    }

    public void a(boolean spin) {
        if (this.g != spin) {
            this.g = spin;
            invalidateSelf();
        }
    }

    public void b(float gap) {
        if (gap != this.f) {
            this.f = gap;
            invalidateSelf();
        }
    }

    public void b(boolean flipped) {
        if (this.j_2 != flipped) {
            this.j_2 = flipped;
            invalidateSelf();
        }
    }

    public void c(float progress) {
        if (this.k != progress) {
            this.k = progress;
            invalidateSelf();
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        float arrowRotation;
        boolean flipToRtl2;
        Rect bounds = getBounds();
        // m is always 2 here, so the default branch runs. 0 never flips, 1 always flips, 3 flips
        // in LTR (direction 0), and the rest flip in RTL (direction 1).
        switch (this.m) {
            case 0:
                flipToRtl2 = false;
                break;
            case 1:
                flipToRtl2 = true;
                break;
            case 3:
                if (DrawableCompat.getLayoutDirection(this) == 0) {
                    flipToRtl2 = true;
                    break;
                } else {
                    flipToRtl2 = false;
                    break;
                }
            default:
                if (DrawableCompat.getLayoutDirection(this) == 1) {
                    flipToRtl2 = true;
                    break;
                } else {
                    flipToRtl2 = false;
                    break;
                }
        }
        // The hypotenuse of legs c is c * √2, e.g. c = 6 gives ≈ 8.49; the outer bars reach this
        // length at full progress.
        float verticalShrink = (float) Math.sqrt(2.0f * this.c * this.c);
        float topBottomArrowSize = a(this.d, verticalShrink, this.k);
        float bottomArrowSize = a(this.d, this.e, this.k);
        float topBottomBarOffset = Math.round(a(0.0f, this.l, this.k));
        float arrowAngle = a(0.0f, b, this.k);
        // The turn runs from -180 to 0 unflipped and from 0 to 180 flipped, so the figure always
        // turns half a circle.
        float canvasRotate = a(flipToRtl2 ? 0.0f : -180.0f, flipToRtl2 ? 180.0f : 0.0f, this.k);
        float arrowWidth = Math.round(Math.cos(arrowAngle) * topBottomArrowSize);
        float arrowHeight = Math.round(topBottomArrowSize * Math.sin(arrowAngle));
        // The path is rebuilt on every draw; rewind clears it but keeps its storage.
        this.h.rewind();
        float topBottomPadding = this.f + this.a.getStrokeWidth();
        float middleBarSize = -bottomArrowSize;
        float verticalShrinkFactor = middleBarSize / 2.0f;
        // Outer bars start a gap plus one stroke away from the middle bar and end at -l at full
        // progress.
        float edgeEnd = a(topBottomPadding, -this.l, this.k);
        this.h.moveTo(verticalShrinkFactor + topBottomBarOffset, 0.0f);
        this.h.rLineTo(bottomArrowSize - (2.0f * topBottomBarOffset), 0.0f);
        this.h.moveTo(verticalShrinkFactor, edgeEnd);
        this.h.rLineTo(arrowWidth, arrowHeight);
        this.h.moveTo(verticalShrinkFactor, -edgeEnd);
        this.h.rLineTo(arrowWidth, -arrowHeight);
        this.h.close();
        canvas.save();
        float strokeWidth = this.a.getStrokeWidth();
        float barThickness = (3.0f * strokeWidth) + (this.f * 2.0f);
        // Rounded down to an even whole number so the bars land on whole pixels, e.g. height 24,
        // stroke 2, gap 3: (24 - 12) / 4 = 3, times 2 = 6, centre y = 3 + 3 + 6 = 12.
        float centerShrinkFactor = (float) ((((int) (bounds.height() - barThickness)) / 4) * 2);
        float arrowRotation2 = (float) ((1.5d * strokeWidth) + this.f + centerShrinkFactor);
        canvas.translate(bounds.centerX(), arrowRotation2);
        if (this.g) {
            // The spin direction reverses when exactly one of RTL and j_2 holds.
            if (flipToRtl2 ^ this.j_2) {
                arrowRotation = -1.0f;
            } else {
                arrowRotation = 1.0f;
            }
            canvas.rotate(canvasRotate * arrowRotation);
        } else if (flipToRtl2) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.h, this.a);
        canvas.restore();
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
        if (alpha != this.a.getAlpha()) {
            this.a.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter cf) {
        this.a.setColorFilter(cf);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicHeight() {
        return this.i_3;
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicWidth() {
        return this.i_3;
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }
}
