package cn.velvevik.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import cn.velvevik.bluedict.R;

/**
 * ScrollView that draws a draggable thumb on the right edge while the page is scrolled with a
 * finger, and lets the thumb be dragged to jump through long content.
 */
public class FastScrollView extends ScrollView {

	public FastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public FastScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	public FastScrollView(Context context) {
		super(context);

		initView(context);
	}

	/**
	 * Sends ACTION_CANCEL to ScrollView's own handling so it drops its drag state once the thumb
	 * takes over the gesture.
	 */
	private void cancelTouch() {
		MotionEvent cancelEvent = MotionEvent.obtain(0, 0,
				MotionEvent.ACTION_CANCEL, 0f, 0f, 0);

		super.onTouchEvent(cancelEvent);
		cancelEvent.recycle();
	}

	/**
	 * Must run from every constructor, because the touch and draw paths use thumbDrawable and
	 * fadeRunnable without null checks.
	 */
	private void initView(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setThumbDrawable(context.getResources().getDrawable(R.drawable.scroll_bar));
		setWillNotDraw(false);

		setFadingEdgeLength(0);
		fadeRunnable = new FadeRunnable();
	}

	/**
	 * While fading is false the thumb is steady. The first run starts a 200 ms fade, and later
	 * runs repaint the thumb until alpha reaches 0.
	 */
	public class FadeRunnable implements Runnable {
		// We aim to reduce alpha to 0 over duration.
		long startTime; // time when we started to hide
		long duration;
		boolean fading;

		void start() {
			duration = 200;
			startTime = SystemClock.uptimeMillis();
			fading = true;
		}

		/**
		 * Example: 100 ms into the fade gives 255 - 100*255/200 = 128. After the fade's end it
		 * gives 0.
		 */
		int computeAlpha() {
			if (!fading)
				return 255;
			else {
				long now = SystemClock.uptimeMillis();
				return now > startTime + duration ? 0 : (int) (255 - (now - startTime)
						* 255 / duration);
			}
		}

		@Override
		public void run() {
			if (!fading) {
				// Start fading out the thumb.
				start();
				invalidate();
			}

			if (computeAlpha() > 0) {
				long top = thumbTop + getScrollY();
				long width = getWidth();
				invalidate((int) (width - thumbWidth), (int) top, (int) width,
						(int) (top + thumbHeight));

			} else {
				fading = false;
				hideThumb();
			}
		}
	}

	private void setThumbDrawable(Drawable drawable) {
		thumbDrawable = drawable;
		thumbWidth = thumbDrawable.getIntrinsicWidth();
		thumbHeight = thumbDrawable.getIntrinsicHeight();
		boundsDirty = true;
	}

	/** Hides the thumb and restores the normal vertical scroll bar. */
	private void hideThumb() {
		thumbShown = false;
		setVerticalScrollBarEnabled(true);

		if (floatPageView != null) {
			floatPageView.setVisibility(View.VISIBLE);
		}
		invalidate();
	}

	private Drawable thumbDrawable;
	private long thumbWidth;
	private long thumbHeight;

	/** Top of the thumb, relative to the view's top. */
	private long thumbTop;

	/** How far from the top of the thumb did the touch event occur? */
	private long grabOffset;

	private long moveX;
	private long moveY;

	private long lastRawX;
	private long lastRawY;
	private long lastTouchTime;

	/**
	 * Indicates whether we should update thumbDrawable's bounds before drawing
	 * it.
	 */
	private boolean boundsDirty;

	private FadeRunnable fadeRunnable;

	/** Are we currently displaying the thumb? */
	private boolean thumbShown;

	/** Are we currently dragging the thumb? */
	private boolean dragging;

	private int lastScrollY;
	private int scrollAccumulator = 0;
	int[] location = new int[2];

	private boolean fastScrollEnabled = true;
	private View floatPageView = null;
	private boolean touchDown = false;
	private boolean intercepting = false;

	private Handler handler = new Handler();

	/**
	 * Reports this view as the focused one instead of the focused descendant.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, this);
	}

	/**
	 * Lets the fast-scroll thumb handle the event first when fast scrolling
	 * is enabled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The thumb sees the event first, and the scroll view only gets it when the thumb did not
		// consume it.
		if (!fastScrollEnabled)
			return super.onTouchEvent(event);
		else
			return onFastScrollTouch(event) || super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// Called on every event so ScrollView keeps its own intercept state, even when its answer
		// is not used.
		boolean superRet = super.onInterceptTouchEvent(ev);
		if (ev.getPointerCount() < 2) {
			boolean ret1 = onFastScrollTouch(ev);
			// While a mostly horizontal move is under way, nothing is intercepted, so children
			// keep horizontal gestures.
			if (!intercepting) {
				ret = (thumbShown && fastScrollEnabled && ret1) ? true : superRet;
			}
		}
		return ret;
	}

	public boolean onFastScrollTouch(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDown = true;
			moveX = 0;
			moveY = 0;
			lastRawY = (int) event.getRawY();
			lastRawX = (int) event.getRawX();
			// location is the view's screen position, and it is refreshed only in onSizeChanged.
			long touchOffset = lastRawY - location[1];

			// This assumes the view is centred on the screen. Example: screen 1080, width 1000
			// gives 40 + 1000 = 1040, so a touch must have rawX above 1040 - thumbWidth.
			long rightBoundStart = (getResources().getDisplayMetrics().widthPixels
					- getWidth()) / 2L
					+ getWidth();
			if (event.getRawX() <= rightBoundStart - thumbWidth)
				return false;

			if (touchOffset < thumbTop || touchOffset > thumbTop + thumbHeight)
				return false;

			// Keeps the grabbed point under the finger, so the thumb does not jump on the first
			// move.
			grabOffset = touchOffset - thumbTop;
			dragging = true;
			lastTouchTime = System.currentTimeMillis();

			cancelTouch(); // Prevent the underlying text from responding.

			handler.removeCallbacks(fadeRunnable);
			return true;

		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture ends a thumb drag as a lifted finger does.
			touchDown = false;
			intercepting = false;

			if (dragging) {
				dragging = false;
				handler.removeCallbacks(fadeRunnable);
				// The thumb starts fading one second after release.
				handler.postDelayed(fadeRunnable, 1000);
				return true;
			} else
				return false;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (dragging) {
				int rawY = (int) event.getRawY();
				long touchTime = System.currentTimeMillis();

				long scrollMoveY = Math.abs(rawY - lastRawY);
				float smallMovement = 5
						* getContext().getResources().getDisplayMetrics().density;

				// Moves under 5 dp that come within 100 ms of the last accepted one are ignored,
				// which throttles smoothScrollTo calls.
				if (!(scrollMoveY < smallMovement && touchTime - lastTouchTime < 100)) {
					lastRawY = rawY;
					lastTouchTime = touchTime;

					long height = getHeight();
					long viewHeight = getChildAt(0).getHeight();
					thumbTop = rawY - location[1] - grabOffset;
					if (thumbTop < 0)
						thumbTop = 0;
					else if (thumbTop > height - thumbHeight)
						thumbTop = height - thumbHeight;

					// Example: height 1000, thumbHeight 100, content 5000 and thumbTop 450 give
					// 4000*450/900 = 2000.
					smoothScrollTo(0,
							(int) ((viewHeight - height) * thumbTop / (height - thumbHeight)));
				}
				return true;
			}

			// Travel is summed in raw pixels. More horizontal than vertical travel, past 5 px,
			// sets intercepting.
			moveX += Math.abs(event.getRawX() - lastRawX);
			moveY += Math.abs(event.getRawY() - lastRawY);
			lastRawX = (int) event.getRawX();
			lastRawY = (int) event.getRawY();

			if ((moveX > moveY) && (moveX > 5)) {
				intercepting = true;
			} else {
				intercepting = false;
			}
		}

		return false;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public boolean onGenericMotionEvent(MotionEvent ev) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			int scrollAmount;
			float vScroll;
			float deviceScrollFactor = 20 * getContext().getResources()
					.getDisplayMetrics().density;
			if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_SCROLL:
					// Process the scroll wheel movement.
					vScroll = ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
					if (vScroll < 0) {
						scrollAmount = (int) deviceScrollFactor;
						this.scrollTo(0, scrollAmount + this.getScrollY());

					} else {
						scrollAmount = (int) deviceScrollFactor;
						// Upward steps are taken only in full 20 dp steps, so the view never
						// scrolls above 0.
						if ((this.getScrollY() - scrollAmount) >= 0) {
							this.scrollTo(0, this.getScrollY() - scrollAmount);
						}
					}
					return true;
				}
			}
		}
		return super.onGenericMotionEvent(ev);
	}

	/**
	 * Shows the thumb while the page is being scrolled and schedules it to
	 * fade out.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!fastScrollEnabled)
			return;

		int height = getHeight();
		int viewHeight = getChildAt(0).getHeight();

		// The thumb is used only for content at least three times the viewport. The equality test
		// also stops a zero divisor when both heights are 0.
		if (viewHeight < height * 3 || viewHeight == height)
			return;

		if (!dragging) {
			// Inverse of the drag mapping. Example: t 2000, height 1000, thumbHeight 100, content
			// 5000 gives 2000*900/4000 = 450.
			thumbTop = (t * (height - thumbHeight)) / (viewHeight - height);
			// draw narrows the bounds while fading, so they are restored before the next draw.
			if (boundsDirty) {
				int width = getWidth();
				thumbDrawable.setBounds((int) (width - thumbWidth), 0, width,
						(int) thumbHeight);
				boundsDirty = false;
			}
		}

		if (t != lastScrollY) {
			lastScrollY = t;
			scrollAccumulator += Math.abs(t - oldt);
			// The thumb reacts only after more than a sixth of the view height has scrolled.
			if (scrollAccumulator > height / 6) {
				scrollAccumulator = 0;
				// The thumb first appears only while a finger is down. A scroll during a fade
				// brings it back to full size.
				if (this.touchDown && (!thumbShown || fadeRunnable.fading)) {
					thumbShown = true;
					if (floatPageView != null) {
						floatPageView.setVisibility(View.GONE);
					}
					setVerticalScrollBarEnabled(false);
				}
				handler.removeCallbacks(fadeRunnable);
				// Reset so the next run starts a new fade instead of continuing the old one.
				fadeRunnable.fading = false;
				if (!dragging) {
					handler.postDelayed(fadeRunnable, 1000);
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (thumbDrawable != null) {
			thumbDrawable.setBounds((int) (w - thumbWidth), 0, w,
					(int) thumbHeight);
		}
		getLocationOnScreen(location);
	}

	/**
	 * Draws the thumb on top of the content, shrinking it while it fades out.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (!thumbShown || !fastScrollEnabled)
			return;

		long top = thumbTop;
		long scrollY = getScrollY();
		top += scrollY;

		int width = getWidth();
		int alpha = -1;
		if (fadeRunnable.fading) {
			alpha = fadeRunnable.computeAlpha();
			// The thumb shrinks toward the right edge. Example: alpha 128 and width 40 give left =
			// width - 20.
			long left = width - (thumbWidth * alpha / 255);
			thumbDrawable.setBounds((int) left, 0, width, (int) thumbHeight);
			boundsDirty = true;
		}

		canvas.translate(0, top);
		thumbDrawable.draw(canvas);
		canvas.translate(0, -top);

		if (alpha == 0) {
			fadeRunnable.fading = false;
			hideThumb();
		} else {
			// Repaints the thumb every frame while it is shown, which drives the fade animation.
			invalidate((int) (width - thumbWidth), (int) top, width,
					(int) (top + thumbHeight));
		}
	}

	public boolean getEnableFastScrool() {
		return fastScrollEnabled;
	}

	/**
	 * Turning the thumb on, or off while it shows, hides any thumb left showing. Turning it off
	 * brings the float page view back.
	 */
	public void setFastScroll(boolean fastScroll) {
		if (fastScroll || thumbShown) {
			hideThumb();
		}

		if (!fastScroll && floatPageView != null) {
			floatPageView.setVisibility(View.VISIBLE);
		}

		fastScrollEnabled = fastScroll;
	}

	public void setFloatPageView(View view) {
		this.floatPageView = view;
	}
}
