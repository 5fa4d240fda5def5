/*
 * Shows a ViewPager's pages as a horizontal row of equal-width text tabs inside a
 * HorizontalScrollView and paints a sliding indicator, an underline and dividers under and between
 * them. setViewPager registers the single PageListener on the pager and builds one tab per adapter
 * page; no tabs exist before that call. While the pager scrolls, PageListener writes
 * currentPosition and currentPositionOffset, scrolls the strip and invalidates, and onDraw blends
 * the indicator between the current tab and the next from those two fields. selectedPosition is
 * kept apart and only drives the text colour in updateTabStyles. Every pager event is passed on to
 * the optional delegate after the strip has handled it.
 */
package cn.velvevik.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one text tab per page title, tapping a tab shows its page. An
 * indicator line under the current tab follows the paging; an underline runs across the strip and
 * dividers stand between the tabs. The current tab's text has its own colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private LinearLayout tabsContainer;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * The one listener registered on the pager; it updates the strip's state first and then
     * forwards each event to delegatePageListener.
     */
    private final PageListener pageListener = new PageListener();

    private int tabCount = 0;
    /**
     * currentPosition and currentPositionOffset follow the live scroll (offset 0 to 1 toward the
     * next page), while selectedPosition only changes in onPageSelected, so during a drag the two
     * positions can differ.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;
    private int selectedPosition = 0;

    private Paint rectPaint;
    private Paint dividerPaint;

    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int textColor = 0xFF666666;
    /**
     * Equal to textColor by default, so the selected tab looks no different until
     * setSelectedTextColor is called.
     */
    private int selectedTextColor = 0xFF666666;

    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int tabPadding;
    private int textSize;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Fill viewport stretches the tab container to the strip's width, which the zero-width,
        // weight-1 tabs need in order to share it.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this flag is cleared, and the indicator, underline and
        // dividers are all painted there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        // All heights and paddings are held in pixels; the 2dp underline is drawn after the 8dp
        // indicator, so it covers the indicator's bottom rows.
        indicatorHeight = dp(8);
        underlineHeight = dp(2);
        dividerPadding = dp(12);
        tabPadding = dp(16);
        // Already in pixels, so updateTabStyles applies it with COMPLEX_UNIT_PX to avoid scaling
        // it a second time.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dp(1));
    }

    /**
     * Truncates toward zero: at density 1.5, dp(1) gives 1 and dp(8) gives 12.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * The pager must already have its adapter set, because notifyDataSetChanged reads its count at
     * once; the tabs are built only here.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    /**
     * Rebuilds every tab from the adapter, using an empty title where getPageTitle returns null,
     * then sets both positions to the pager's current item before recolouring.
     */
    private void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title == null ? "" : title);
        }
        currentPosition = pager.getCurrentItem();
        selectedPosition = currentPosition;
        updateTabStyles();
    }

    /**
     * The final position is captured by the click listener; width 0 with weight 1 gives every tab
     * the same width whatever its title.
     */
    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    /**
     * Only TextView children are styled; the index is compared with selectedPosition, not
     * currentPosition, so colours change on selection rather than during a drag.
     */
    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            View v = tabsContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tab.setTextColor(i == selectedPosition ? selectedTextColor : textColor);
            }
        }
    }

    /**
     * Puts the tab's left edge plus offset at the strip's left; for example, a tab at left 300
     * with offset 50 calls scrollTo(350), and the scroll view clamps this to its range.
     */
    private void scrollToChild(int position, int offset) {
        if (tabCount == 0)
            return;
        View child = tabsContainer.getChildAt(position);
        if (child != null)
            scrollTo(child.getLeft() + offset, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0)
            return;
        final int height = getHeight();

        // indicator: under the current tab, sliding toward the next one while paging
        rectPaint.setColor(indicatorColor);
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // The last tab has no next child to blend toward. Example: current tab spans 0–100, next
        // spans 100–200, offset 0.25; left = 0.25·100 + 0.75·0 = 25 and right = 0.25·200 +
        // 0.75·100 = 125.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

        rectPaint.setColor(underlineColor);
        // Spans the whole container width, scrolled content included, not just the visible part.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        dividerPaint.setColor(dividerColor);
        // A divider sits on the right edge of every tab except the last, inset by dividerPadding
        // at the top and bottom.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null)
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            invalidate();
            if (delegatePageListener != null)
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When paging settles, the strip snaps to the left edge of the current item's tab,
            // clearing any fractional offset left by the last onPageScrolled.
            if (state == ViewPager.SCROLL_STATE_IDLE)
                scrollToChild(pager.getCurrentItem(), 0);
            if (delegatePageListener != null)
                delegatePageListener.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            // Mid-scroll, the indicator keeps the position set by onPageScrolled; it jumps only
            // when no offset is pending.
            if (currentPositionOffset == 0f)
                currentPosition = position;
            updateTabStyles();
            invalidate();
            if (delegatePageListener != null)
                delegatePageListener.onPageSelected(position);
        }
    }

    /**
     * Drawing-only values just invalidate; the text-colour setters restyle the tabs instead.
     */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        updateTabStyles();
    }
}
