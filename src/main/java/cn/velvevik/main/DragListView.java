package cn.velvevik.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.velvevik.bluedict.R;

public class DragListView extends ListView {

	public interface OnDragListener {
		/** 
		 * Called to notify that user has touched DragListView and dragged it to a new position
		 * @param from Current position
		 * @param to Target position
		 */
		void onDrag(int from, int to);
	}

	public interface OnDropListener {
		/**
		 * Called to notify that user has released touched point
		 * @param from Source position
		 * @param to Target position
		 */
		void onDrop(int from, int to);
	}

	private final int touchSlop;
	
	private int touchOffsetY;

	private int itemHeight;

	private int dragPosition;

	private int originalPosition;

	private int rawOffsetY;

	private int listHeight;
	
	private int upperScrollBound;

	private int lowerScrollBound;
		
	private WindowManager.LayoutParams dragLayoutParams;

	private Rect hitRect=new Rect();

	private Bitmap dragBitmap;

	private int itemLayoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;

	private ImageView dragView;
	
	private WindowManager windowManager;
	
	private OnDragListener dragListener;
	
	private OnDropListener dropListener;

	public DragListView(Context context,AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragListView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		touchSlop=ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 
	 * Calculate target drop position 
	 * @param y Current y coordinate inside the list
	 * @return Target drop position<br>
	 * 			>=0 position of the item under the drag body<br>
	 * 			-1 no item is under the drag body<br>
	 */
	private int getPositionForY(int y) {
		int top=y-touchOffsetY-itemHeight/4;
		int position=findItemAt(0, top);

		// positions up to the original one are shifted by one
		if (position>=0 && position<=originalPosition) {
			position++;
		} else if(position==-1 && top < 0) {
			position = 0;
		}
		return position;
	}

	/**
	 * Find the child of dragListView under specific coordinate of a point
	 * @param x X coordinate of a point
	 * @param y Y coordinate of a point
	 * @return A position of item under specific point coordinate<br>
	 * 			-1 if no child is under given coordinate<br>
	 * 			>=0 position of the item under the point
	 */
	private int findItemAt(int x, int y) {
		int result = -1;
		Rect frame = hitRect;

		int count = getChildCount();
		for (int i = count - 1; i >= 0; i--) {
			View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				result = i + getFirstVisiblePosition();
				break;
			}
		}
		return result;
	}

	/**
	 * Show a floating copy of the dragged item at the given y coordinate
	 */
	private void startDrag(Bitmap bitmap, int y) {
		stopDrag();

		dragLayoutParams = new WindowManager.LayoutParams();
		dragLayoutParams.gravity = Gravity.TOP;
		dragLayoutParams.x = 0;
		dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.windowAnimations = 0;

		ImageView v = new ImageView(getContext());
		v.setBackgroundColor(0xccff8800);
		v.setImageBitmap(bitmap);
		dragBitmap = bitmap;

		windowManager = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE);
		windowManager.addView(v, dragLayoutParams);
		dragView = v;
	}

	/**
	 * Update heights for all child elements in drag list
	 * @param forceLayout <br>
	 * 				true reset the adapter before re-laying out the items<br>
	 * 				false only re-lay out the items<br>
	 */
	private void refreshItemHeights(boolean forceLayout) {
		int i = 0;

		while (true) {
			View v = getChildAt(i);

			if (v == null) {
				if (forceLayout) {
					// Force children to be recreated with the new heights.
					int position = getFirstVisiblePosition();
					View first = getChildAt(0);
					int offsetFromTop = first.getTop();
					setAdapter(getAdapter());
					setSelectionFromTop(position, offsetFromTop);
				}
				// Request re-layout since we changed the heights of the items.
				layoutChildren();
				v = getChildAt(i);
				if (v == null) {
					return;
				}
			}

			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = itemLayoutHeight;
			v.setLayoutParams(params);
			v.setVisibility(View.VISIBLE);
			i++;
		}
	} 

	/**
	 * Collapse or blank the original item and open space at the current drag position
	 */
	private void updateItemVisibility() {
		int hostElement = dragPosition - getFirstVisiblePosition();
		if (dragPosition > originalPosition) {
			// Account invisible item for insertion position
			hostElement++;
		}

		View originalItem = getChildAt(originalPosition - getFirstVisiblePosition());
		
		int i = 0;
		View v = getChildAt(i);
		while (v != null) {
			int visibility=View.VISIBLE;
			int height=itemLayoutHeight;

			if (v.equals(originalItem)) {
				if (dragPosition == originalPosition) {
					//show a blank space of the item's height
					visibility=View.INVISIBLE;
				} else {
					//collapse the element to one pixel
					visibility=View.VISIBLE;
					height=1;
				}
			} else if (i == hostElement && dragPosition<getCount()-1) {
				visibility=View.VISIBLE;
				height=ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				visibility=View.VISIBLE;
			}
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = height;
			v.setLayoutParams(params);
			v.setVisibility(visibility);
			
			v = getChildAt(++i);
		}
	}

	private void updateScrollBounds(int y) {
		//try to prevent trigger the scrolling when the drag body is in the middle of the screen
		if (y >= listHeight / 4) {
			upperScrollBound = listHeight / 4;
		}
		if (y <= listHeight * 3 / 4) {
			lowerScrollBound = listHeight * 3 / 4;
		}
	}

	private void moveDragView(int x, int y) {
		dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
		windowManager.updateViewLayout(dragView, dragLayoutParams);
	}

	/**
	 * Dismiss the drag body
	 */
	public void stopDrag() {
		try {
			if (dragView!=null) {
				WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE);
				dragView.setVisibility(View.GONE);
				wm.removeView(dragView);
				dragView.setImageDrawable(null);
				dragView = null; 
			}
			if (dragBitmap!=null) {
				dragBitmap = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		if (dragListener==null && dropListener==null) {
			//no drag/drop listener, won't do anything
			return super.onInterceptTouchEvent(ev);
		}

		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			int x = (int) ev.getX();
			int y = (int) ev.getY();

			int itemNumber=pointToPosition(x, y);
			if ( itemNumber == AdapterView.INVALID_POSITION) {
				break;
			}

			ViewGroup item = (ViewGroup) getChildAt(itemNumber - getFirstVisiblePosition());

			touchOffsetY = y - item.getTop();
			itemHeight = item.getHeight();
			rawOffsetY = (int) ev.getRawY() - y;
			
			View dragHandle = item.findViewById(R.id.dict_up_button);
			Rect r = hitRect;
			r.left = dragHandle.getLeft();
			r.right = dragHandle.getRight();
			r.top = dragHandle.getTop();
			r.bottom = dragHandle.getBottom();

			if (r.left < x && x < r.right) {
				item.setDrawingCacheEnabled(true);
				
				// copy the drawing cache before it is disabled
				Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

				item.setDrawingCacheEnabled(false);

				startDrag(bitmap, y);
				dragPosition = itemNumber;
				originalPosition = dragPosition;
				listHeight = getHeight();
				
				upperScrollBound=Math.min(y-touchSlop, listHeight/4);
				lowerScrollBound=Math.max(y+touchSlop, listHeight*3/4);
				
				return false;
			}
			stopDrag();
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if ((dragListener!=null || dropListener!=null) && (dragView!=null)){
			int action=event.getAction();
			switch (action){
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect r = hitRect;
				dragView.getDrawingRect(r);
				stopDrag();
				if (dropListener!=null && dragPosition>=0 && dragPosition<getCount()){
					dropListener.onDrop(originalPosition, dragPosition);
				}
				refreshItemHeights(false);
				break;
				
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int y = (int) event.getY();
				moveDragView(x, y);
				int position = getPositionForY(y);
				if (position >= 0) {
					if (action == MotionEvent.ACTION_DOWN || position != dragPosition) {
						if (dragListener != null) {
							dragListener.onDrag(dragPosition, position);
						}
						dragPosition = position;
						updateItemVisibility();
					}
					updateScrollBounds(y);
					int speed = 0;
					if (y > lowerScrollBound) {
						// scroll the list up a bit
						speed = y > (listHeight + lowerScrollBound) / 2 ? 16 : 4;
					} else if (y < upperScrollBound) {
						// scroll the list down a bit
						speed = y < upperScrollBound / 2 ? -16 : -4;
					}
					if (speed != 0) {
						int ref = pointToPosition(0, listHeight / 2);
						if (ref == AdapterView.INVALID_POSITION) {
							//we hit a divider or an invisible view, check somewhere else
							ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
						}
						View v = getChildAt(ref - getFirstVisiblePosition());

						if (v != null) {
							int pos = v.getTop();
							setSelectionFromTop(ref, pos - speed);
						}
					}
				}
				break;				
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	public void setDragListener(OnDragListener l) {
		dragListener = l;
	}

	public void setDropListener(OnDropListener l) {
		dropListener = l;
	}
}
