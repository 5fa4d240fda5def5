/*
 * A custom View for picking a colour in HSV. A square on the left maps saturation (left to right)
 * and value (bottom to top) for the current hue, and a vertical slider on the right maps hue from
 * 360 at the top to 0 at the bottom. onSizeChanged lays out contentRect and derives both areas
 * from it, and onDraw paints them with gradients and markers. Touch and trackball input change
 * hue, saturation and value, report the ARGB colour to the OnColorChangedListener and redraw.
 * setColor and setColorNotify work the other way, from an ARGB int. Sizes given in dp are scaled
 * to pixels once, in init.
 */
package cn.velvevik.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private Paint satValPaint;
    private Paint trackerPaint;
    private Paint borderPaint;
    // 色相滑动块
    private Paint hueSliderPaint;
    // 色相滑动块选中指示
    private Paint sliderTrackerPaint;
    private Paint textPaint;

    // 颜色值的范围框
    private RectF satValRect;
    // 右侧竖向滑块
    private RectF hueSliderRect;
    // 绘制区域
    private RectF contentRect;

    // 滑块指示超出滑块两侧的宽度
    private float borderExpand = 2f;
    // 选中色的指示点圆圈
    private float trackerRadius = 5f;
    // 绘制中心区域到边框的偏移量
    private float drawingOffset;

    private Shader satGradient;
    private Shader hueGradient;
    private Shader hueSliderShader;

    /**
     * In dp until init multiplies them by density; pixels afterwards. minSize is used only when
     * measuring in landscape.
     */
    private float sliderWidth = 30f;
    private float minSize = 70f;
    private float sliderPadding = 10f;

    // 屏幕的密度
    private float density = 1f;

    private int borderColor = 0xff6E6E6E;
    private int sliderTrackerColor = 0xff1C1C1C;

    private String alphaSliderText = "";

    // 0->色彩选择
    // 1->色彩滑块
    private int dragMode = 0;

    private OnColorChangedListener colorChangedListener;
    /**
     * Taken from the last colour passed to setColorNotify; touch and trackball input never change
     * it.
     */
    private int alpha = 0xff;
    // 0-360
    private float hue = 360f;
    // 0-1
    private float saturation = 0f;
    // 0-1
    private float value = 0f;
    /**
     * Position of the current press, or null when no press is active. The area it lies in decides
     * what the whole drag edits, even after the finger leaves that area.
     */
    private Point touchPoint = null;

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Every constructor ends here, so the density scaling in init runs exactly once per view.
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public ColorPickerView(Context context) {
        this(context, null);
    }

    /**
     * EXACTLY and AT_MOST both take the offered size, and anything else uses the preferred width.
     */
    private int resolveWidth(int mode, int originalWidth) {
        int result;

        switch (mode) {
        case MeasureSpec.EXACTLY: {
            result = originalWidth;
            break;
        }

        case MeasureSpec.AT_MOST: {
            result = originalWidth;
            break;
        }

        case MeasureSpec.UNSPECIFIED: {
            result = getPrefferedWidth();
            break;
        }

        default:
            result = getPrefferedWidth();
            break;
        }

        return result;
    }

    private int getPrefferedWidth() {
        // The preferred width is the preferred height plus the slider and gap, so the square can
        // be as wide as it is tall; at density 2 that is 400 + 60 + 20 = 480 px.
        return (int) (getPrefferedHeight() + sliderWidth + sliderPadding);
    }

    private int resolveHeight(int mode, int originalHeight) {
        int result;

        switch (mode) {
        case MeasureSpec.EXACTLY: {
            result = originalHeight;
            break;
        }

        case MeasureSpec.AT_MOST: {
            result = originalHeight;
            break;
        }

        case MeasureSpec.UNSPECIFIED: {
            result = getPrefferedHeight();
            break;
        }

        default:
            result = getPrefferedHeight();
            break;
        }

        return result;
    }

    private int getPrefferedHeight() {
        // 200 dp, converted to pixels.
        return (int) (200 * density);
    }

    private void init() {

        density = getContext().getResources().getDisplayMetrics().density;
        trackerRadius *= density;
        borderExpand *= density;
        this.sliderWidth *= density;
        this.minSize *= density;
        this.sliderPadding *= density;

        // Computed after scaling because it depends on the scaled radius and expansion.
        drawingOffset = calculateDrawingOffset();

        initPaints();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * satValPaint and hueSliderPaint receive their shaders at draw time, and borderPaint gets its
     * colour on each draw.
     */
    private void initPaints() {
        satValPaint = new Paint();
        trackerPaint = new Paint();
        hueSliderPaint = new Paint();
        sliderTrackerPaint = new Paint();
        textPaint = new Paint();
        borderPaint = new Paint();

        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2.0f * density);
        trackerPaint.setAntiAlias(true);

        sliderTrackerPaint.setColor(sliderTrackerColor);
        sliderTrackerPaint.setStyle(Paint.Style.STROKE);
        sliderTrackerPaint.setStrokeWidth(2f * density);
        sliderTrackerPaint.setAntiAlias(true);

        textPaint.setColor(0xff1c1c1c);
        textPaint.setTextSize(14 * density);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * The area is tested with touchPoint, the press position, while the new value comes from the
     * current event's coordinates, clamped to that area. With no active press it returns false.
     */
    private boolean handleTouch(MotionEvent event) {
        if (touchPoint == null) {
            return false;
        }
        boolean update = false;

        int startX = touchPoint.x;
        int startY = touchPoint.y;
        // 点选中了右边滑块
        if (hueSliderRect.contains(startX, startY)) {
            dragMode = 1;
            hue = pointToHue(event.getY());
            update = true;
        } else if (satValRect.contains(startX, startY)) {
            dragMode = 0;
            float[] result = pointToSatVal(event.getX(), event.getY());

            saturation = result[0];
            value = result[1];
            update = true;
        }

        return update;
    }

    private void buildHueSliderRect() {
        RectF rect = contentRect;

        // The slider takes the rightmost sliderWidth of contentRect, inset by 1 px so that the
        // border drawn 1 px outside it still fits.
        float left = rect.right - sliderWidth + 1;
        float top = rect.top + 1;
        float bottom = rect.bottom - 1;
        float right = rect.right - 1;

        hueSliderRect = new RectF(left, top, right, bottom);
        // The slider gradient is laid out on this rect, so drawHueSlider builds it again.
        hueSliderShader = null;
    }

    private void buildSatValRect() {
        RectF rect = contentRect;
        float height = rect.height() - 2;
        float left = rect.left + 1;
        float top = rect.top + 1;
        // The square takes the width left after the slider and gap, inset by 1 px on each side.
        // For example, with left 10, width 480, slider 60 and gap 20, the square runs from 11 to
        // 480 + 11 - 2 - 60 - 20 = 409.
        float right = rect.width() + left - 2 - sliderWidth - sliderPadding;
        satValRect = new RectF(left, top, right, height + top);
    }

    /**
     * Builds 361 fully saturated, full-value colours, index 0 at hue 360 down to index 360 at hue
     * 0. With null positions they spread evenly from the top to the bottom of the slider, matching
     * pointToHue.
     */
    private int[] createHueColors() {
        int[] hueColors = new int[361];

        int count = 0;
        for (int i = hueColors.length - 1; i >= 0; i--, count++) {
            hueColors[count] = Color.HSVToColor(new float[] { i, 1f, 1f });
        }

        return hueColors;
    }

    private float calculateDrawingOffset() {
        // 外边框的宽度比内边框的宽度加粗了1.5倍
        return Math.max(Math.max(trackerRadius, borderExpand), 1f * density) * 1.5f;
    }

    /**
     * Clamps the point into satValRect, then normalises it. x gives saturation 0 to 1 from left to
     * right, and y gives value 1 at the top and 0 at the bottom. For example, with width 200 and x
     * 50 px right of the left edge, saturation is 0.25.
     */
    private float[] pointToSatVal(float x, float y) {
        RectF rect = satValRect;
        float[] result = new float[2];

        float width = rect.width();
        float height = rect.height();

        if (x < rect.left) {
            x = 0;
        } else if (x > rect.right) {
            x = width;
        } else {
            x = x - rect.left;
        }

        if (y < rect.top) {
            y = 0;
        } else if (y > rect.bottom) {
            y = height;
        } else {
            y = y - rect.top;
        }

        result[0] = 1.f / width * x;
        result[1] = 1.f - (1.f * (1.f / height * y));

        return result;
    }

    /**
     * Clamps y into the slider, then maps the top to 360 and the bottom to 0. For example, with
     * height 360 and y 90 px below the top, the hue is 270.
     */
    private float pointToHue(float y) {
        RectF rect = hueSliderRect;

        float height = rect.height();

        if (y < rect.top) {
            y = 0f;
        } else if (y > rect.bottom) {
            y = height;
        } else {
            y = y - rect.top;
        }

        return 360f - (y * 360f / height);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    private void setAlphaSliderText(String value) {
        alphaSliderText = value;
        invalidate();
    }

    // 渲染方法
    private void drawSatVal(Canvas canvas) {
        RectF rect = satValRect;

        borderPaint.setColor(borderColor);
        canvas.drawRect(contentRect.left, contentRect.top, rect.right + 1, rect.bottom + 1, borderPaint);

        satGradient = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);

        int rgb = Color.HSVToColor(new float[] { hue, 1f, 1f });
        hueGradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top, 0xffffffff, rgb, Shader.TileMode.CLAMP);

        // A vertical white-to-black gradient multiplied by a horizontal white-to-pure-hue gradient
        // gives the HSV plane. The top left is white, the bottom edge is black and the top right
        // is the pure hue.
        ComposeShader shader = new ComposeShader(satGradient, hueGradient, PorterDuff.Mode.MULTIPLY);

        satValPaint.setShader(shader);
        canvas.drawRect(rect, satValPaint);

        Point p = satValToPoint(saturation, value);

        // Two rings, a black inner one and a light grey outer one, keep the marker visible on both
        // light and dark colours.
        trackerPaint.setColor(0xff000000);
        canvas.drawCircle(p.x, p.y, trackerRadius - 1f * density, trackerPaint);
        trackerPaint.setColor(0xffdddddd);
        canvas.drawCircle(p.x, p.y, trackerRadius, trackerPaint);

    }

    private void drawHueSlider(Canvas canvas) {
        RectF rect = hueSliderRect;

        borderPaint.setColor(borderColor);
        canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, borderPaint);

        // The hue colours never change, so the gradient is built once per slider rect and reused.
        if (hueSliderShader == null) {
            hueSliderShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, createHueColors(), null, Shader.TileMode.CLAMP);
            hueSliderPaint.setShader(hueSliderShader);
        }

        canvas.drawRect(rect, hueSliderPaint);

        // 选中滑块指示点
        float indLength = 4.0f * density;
        float indLengthDiv2 = indLength / 2f;
        Point p = hueToPoint(hue);
        RectF r = new RectF();
        r.left = rect.left - borderExpand;
        r.right = rect.right + borderExpand;
        r.top = p.y - indLengthDiv2;
        r.bottom = p.y + indLengthDiv2;
        canvas.drawRoundRect(r, 2, 2, sliderTrackerPaint);
    }

    private Point hueToPoint(float hue) {
        RectF rect = hueSliderRect;

        float height = rect.height();
        Point p = new Point();

        // Inverse of pointToHue: hue 360 maps to the top and 0 to the bottom, truncated to whole
        // pixels.
        p.y = (int) (height - (hue * height / 360f) + rect.top);
        p.x = (int) rect.left;

        return p;
    }

    private Point satValToPoint(float sat, float val) {
        RectF rect = satValRect;
        float height = rect.height();
        float width = rect.width();

        Point p = new Point();
        p.x = (int) (sat * width + rect.left);
        // (1 - val) puts value 1 at the top edge and 0 at the bottom.
        p.y = (int) ((1 - val) * height + rect.top);

        return p;
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public void setAlphaSliderText(int value) {
        this.setAlphaSliderText(getContext().getString(value));
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setColor(int color) {
        this.setColorNotify(color, false);
    }

    /**
     * Alpha comes from the top byte and the rest from colorToHSV. The listener is called only when
     * callback is true, so setColor stays silent.
     */
    public void setColorNotify(int color, boolean callback) {
        int alpha = ((color) >> 24) & 0xff;
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);

        this.alpha = alpha;

        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];

        if (callback && colorChangedListener != null) {
            colorChangedListener.onColorChanged(Color.HSVToColor(alpha, new float[] { hue, saturation, value }));
        }

        invalidate();
    }

    public String getAlphaSliderText() {
        return alphaSliderText;
    }

    /**
     * The color of the border surrounding all panels.
     */
    public int getBorderColor() {
        return borderColor;
    }

    public int getColor() {
        // Combines the stored alpha with the current hue, saturation and value.
        return Color.HSVToColor(alpha, new float[] { hue, saturation, value });
    }

    public float getDrawingOffset() {
        return drawingOffset;
    }

    /**
     * 获取滑块选中指示的颜色
     * 
     * @return 颜色值
     */
    public int getSliderTrackerColor() {
        return sliderTrackerColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When the offset and padding leave no area, nothing is drawn.
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            return;
        }

        drawSatVal(canvas);
        drawHueSlider(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

        int widthResult = resolveWidth(widthMode, widthAllowed);
        int heightResult = resolveHeight(heightMode, heightAllowed);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        int heightWidthResult = 0;

        // When the display is wider than tall, the square's side is the height minus minSize;
        // otherwise it is the width minus the gap and slider. If that side exceeds the height, the
        // width shrinks to fit; otherwise the height becomes the side. For example, portrait at
        // density 2 with 1080 × 400 offered gives 1000 > 400, so the size becomes 480 × 400.
        // Landscape with height 400 gives 260, so the height becomes 260.
        if (dm.widthPixels > dm.heightPixels) {
            heightWidthResult = (int) (heightResult - minSize);
        } else {
            heightWidthResult = (int) (widthResult - sliderPadding - sliderWidth);
        }

        if (heightWidthResult > heightResult) {
            widthResult = (int) (heightResult + sliderPadding + sliderWidth);
        } else {
            heightResult = heightWidthResult;
        }

        setMeasuredDimension(widthResult, heightResult);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // contentRect is inset by drawingOffset plus padding. Both areas are rebuilt from it, and
        // buildHueSliderRect drops the old hue shader.
        contentRect = new RectF();
        contentRect.left = drawingOffset + getPaddingLeft();
        contentRect.right = w - drawingOffset - getPaddingRight();
        contentRect.top = drawingOffset + getPaddingTop();
        contentRect.bottom = h - drawingOffset - getPaddingBottom();

        buildSatValRect();
        buildHueSliderRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean update = false;

        // ACTION_DOWN records the press position before handleTouch. ACTION_UP clears it first, so
        // a release never changes the colour and goes to super. Any change consumes the event.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchPoint = new Point((int) event.getX(), (int) event.getY());
            update = handleTouch(event);
            break;

        case MotionEvent.ACTION_MOVE:
            update = handleTouch(event);
            break;

        case MotionEvent.ACTION_UP:
            touchPoint = null;
            update = handleTouch(event);
            break;

        default:
            break;
        }

        if (update) {
            if (colorChangedListener != null) {
                colorChangedListener.onColorChanged(Color.HSVToColor(alpha, new float[] { hue, saturation, value }));
            }

            invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean update = false;

        // Trackball coordinates are relative moves, and dragMode, set by the last touch (default
        // 0), picks what they change. For example, saturation 0.5 with dX 5 gives 0.6, and hue 200
        // with dY 1 gives 190.
        float dX = event.getX();
        float dY = event.getY();
        float result = 0;

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            switch (dragMode) {
            case 0:
                result = saturation + (dX / 50f);
                if (result < 0) {
                    result = 0;
                } else if (result > 1) {
                    result = 1;
                }
                saturation = result;

                result = value - (dY / 50f);
                if (result < 0) {
                    result = 0;
                } else if (result > 1) {
                    result = 1;
                }
                value = result;
                update = true;
                break;

            case 1:
                result = hue - (10f * dY);
                if (result < 0) {
                    result = 0;
                } else if (result > 360f) {
                    result = 360f;
                }
                hue = result;
                update = true;
                break;
            default:
                break;
            }
        }

        if (update) {

            if (colorChangedListener != null) {
                colorChangedListener.onColorChanged(Color.HSVToColor(alpha, new float[] { hue, saturation, value }));
            }

            invalidate();
            return true;
        }

        return super.onTrackballEvent(event);
    }

    public void setSliderTrackerColor(int color) {
        sliderTrackerColor = color;
        // The paint is updated too, because initPaints copied the old colour into it.
        sliderTrackerPaint.setColor(sliderTrackerColor);
        invalidate();
    }

}
