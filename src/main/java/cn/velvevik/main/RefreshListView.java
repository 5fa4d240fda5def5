/*
 * A ListView with a hidden pull-down header. Dragging down near the top reveals the header, and
 * releasing at the very top after pulling far enough calls onRefresh(true). Releasing after an
 * upward drag while scrolled past the first row calls onRefresh(false). initHeader measures the
 * header and hides it with a negative top padding, and onScroll keeps firstVisibleItem current.
 * onTouchEvent moves headerState between NONE, PULL and RELESE, and updateHeaderState applies each
 * state to the views. All of this stays off until setonRefreshListener is called.
 */
package cn.velvevik.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.velvevik.bluedict.R;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
    // header states
    private final static int RELESE = 0;
    private final static int PULL = 1;
    private final static int REFLASHING = 2;
    private final static int NONE = 3;

    private LayoutInflater inflater;
    private LinearLayout headerView;
    private ImageView arrowView;

    /**
     * Measured header height in pixels. Its negative, used as top padding, hides the header
     * completely.
     */
    private int headerHeight;
    /**
     * Kept current by onScroll. Row 0 is the header itself, so 0 means the list is at its very
     * top.
     */
    int firstVisibleItem = 0;
    private int headerState;
    private int touchStartY;
    private boolean isTouching = false;
    /**
     * Set when RELESE is entered and cleared on release or when PULL is re-entered.
     */
    private boolean readyToRefresh;
    private boolean refreshEnabled;

    private OnRefreshListener refreshListener;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    public RefreshListView(Context context) {
        super(context);
        initHeader(context);
    }

    /**
     * Applies headerState to the views. NONE re-hides the header with negative padding; REFLASHING
     * shows it at zero padding without the arrow; PULL and RELESE only show the arrow, since the
     * padding follows the finger in onTouchEvent.
     */
    private void updateHeaderState() {
        switch (headerState) {
            case RELESE:
                arrowView.setVisibility(View.VISIBLE);
                break;
            case PULL:
                arrowView.setVisibility(View.VISIBLE);
                if (readyToRefresh) {
                    readyToRefresh = false;
                }
                break;
            case REFLASHING:
                headerView.setPadding(0, 0, 0, 0);
                arrowView.setVisibility(View.GONE);
                break;
            case NONE:
                headerView.setPadding(0, headerHeight*(-1), 0, 0);
                break;
        }
    }


    private void initHeader(Context context) {
        inflater = LayoutInflater.from(context);
        headerView = (LinearLayout) inflater.inflate(R.layout.lv_header, null);
        arrowView = (ImageView) headerView.findViewById(R.id.lvHeaderArrowIv);
        arrowView.setMinimumWidth(50);
        arrowView.setMinimumHeight(50);
        // The header has not been laid out yet, so it is measured by hand to get the height the
        // hiding padding needs.
        measureChild(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerView.setPadding(0, headerHeight * (-1), 0, 0);
        headerView.invalidate();

        // Added as a non-selectable header with no data, which makes it position 0 in the list.
        addHeaderView(headerView, null, false);
        setOnScrollListener(this);

        headerState = NONE;
        refreshEnabled = false;
    }

    /**
     * The width spec comes from getChildMeasureSpec with size 0 and padding 0. A positive layout
     * height is measured exactly; anything else is measured UNSPECIFIED, so a WRAP_CONTENT header
     * reports its natural height.
     */
    private void measureChild(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0)
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        else
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthSpec, childHeightSpec);
    }


    private void notifyRefresh(boolean moveToUp) {
        if (refreshListener != null)
            refreshListener.onRefresh(moveToUp);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshEnabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartY = (int) ev.getY();
                    // A drag is armed only when one of the first three rows is on top. Otherwise
                    // ACTION_MOVE ignores the gesture.
                    if (firstVisibleItem < 3) {
                        if (isTouching != true)
                            isTouching = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // An upward finger movement while scrolled past row 0 asks for
                    // onRefresh(false). This branch leaves headerState and isTouching unchanged.
                    if (firstVisibleItem > 0 && (int) ev.getY() < touchStartY) {
                        notifyRefresh(false);
                    } else {
                        // Only a release in RELESE at the very top fires onRefresh(true). Every
                        // release that reaches this branch hides the header and disarms the drag.
                        if (firstVisibleItem == 0 && headerState == RELESE) {
                            notifyRefresh(true);
                        }
                        headerState = NONE;
                        updateHeaderState();
                        isTouching = false;
                        readyToRefresh = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (isTouching) {
                        int moveY = (int) ev.getY();
                        if (headerState == REFLASHING) {
                            return super.onTouchEvent(ev);
                        }
                        if (headerState == RELESE) {
                            // The pull distance is divided by 3 to make the drag feel heavier.
                            // With a 60 px header, 90 px of finger travel gives 30, which is below
                            // 60, so the state is PULL; 180 px gives 60, which switches to RELESE.
                            if (((moveY - touchStartY) / 3 < headerHeight)
                                    && (moveY - touchStartY) > 0) {
                                headerState = PULL;
                                updateHeaderState();
                            } else if (moveY - touchStartY <= 0) {
                                headerState = NONE;
                                updateHeaderState();
                            }
                        }
                        if (headerState == PULL) {
                            if ((moveY - touchStartY) / 3 >= headerHeight) {
                                headerState = RELESE;
                                readyToRefresh = true;
                                updateHeaderState();
                            } else if (moveY - touchStartY <= 0) {
                                headerState = NONE;
                                updateHeaderState();
                            }
                        }
                        // These checks run one after another within the same event. A state set by
                        // an earlier block is therefore seen by the later ones, so NONE becomes
                        // PULL and gets its padding in a single move.
                        if (headerState == NONE) {
                            if (moveY - touchStartY > 0) {
                                headerState = PULL;
                                updateHeaderState();
                            }
                        }
                        if (headerState == PULL) {
                            // The top padding is -headerHeight + d/3. With a 60 px header and d =
                            // 90, that is -30, so half the header is revealed. In RELESE the
                            // padding is 0 or more, so the whole header shows and the list is
                            // pushed further down.
                            headerView.setPadding(0, headerHeight*(-1) + (moveY - touchStartY) / 3, 0, 0);
                        }
                        if (headerState == RELESE) {
                            headerView.setPadding(0, (moveY - touchStartY) / 3 - headerHeight, 0, 0);
                        }
                    }
                    break;
                }
            }
        }
        // The event is always passed on, so normal scrolling keeps working during a pull.
        return super.onTouchEvent(ev);
    }

    /**
     * Registering a listener is also what turns pull handling on, and refreshEnabled stays true
     * from then on.
     */
    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        refreshEnabled = true;
    }


    public interface OnRefreshListener {
        /**
         * toTop is true for a pull-down release at the top and false for an upward drag away from
         * the top.
         */
        public void onRefresh(boolean toTop);
    }
}
