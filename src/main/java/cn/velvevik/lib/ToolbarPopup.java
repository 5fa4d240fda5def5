/*
 * Shows a grid menu of icon-and-label items in a focusable PopupWindow. The constructor inflates
 * the menu layout once and fills the grid from parallel label and image arrays. It also wires item
 * clicks, touches, and the menu and back keys to dismiss the popup; a click additionally passes
 * the item's index to the OnItemSelectListener. show() can be called repeatedly on the same
 * instance, and it reapplies theme, width and animation before placing the popup.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import cn.velvevik.bluedict.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolbarPopup implements AdapterView.OnItemClickListener{
	boolean lightTheme=true;
	PopupWindow popupWindow;
	private Context context;
	private OnItemSelectListener listener;
	View contentView;

	public ToolbarPopup(Context context, String[] labelList, int[] imgList, OnItemSelectListener listener){
		contentView = LayoutInflater.from(context).inflate(R.layout.mymenu, null);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.context = context;
		this.listener = listener;
		GridView menuGrid = (GridView) contentView.findViewById(R.id.GridView_toolbar);
		SimpleAdapter adapter = createAdapter(labelList,imgList);
		menuGrid.setAdapter(adapter);
		menuGrid.setOnItemClickListener(this);

		// A touch that reaches the content view's own listener closes the popup; returning false
		// leaves the event unconsumed.
		contentView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (popupWindow != null && popupWindow.isShowing()) {   
                    	popupWindow.dismiss();
                	} 
	                return false;
	            }
		});
		
		contentView.setOnKeyListener(new View.OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// show() makes the content view focusable in touch mode so it can receive
					// these keys; returning false leaves them unconsumed.
					if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupWindow != null && popupWindow.isShowing()) {   
                    		popupWindow.dismiss();
                		} 
					}
					return false;
				}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener runs before dismiss, with the grid position as the index into labelList.
		listener.onSelected(position);
		popupWindow.dismiss();	
	}

	public SimpleAdapter createAdapter(String[] labelList, int[] imgList){  
        ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();  
        // imgList must be at least as long as labelList, or this throws
        // ArrayIndexOutOfBoundsException; the two keys bind to item_image and item_text in that
        // order.
        for (int i = 0; i < labelList.length; i++)   
        {  
            HashMap<String, Object> map = new HashMap<String, Object>();  
            map.put("itemImage", imgList[i]);  
            map.put("itemText", labelList[i]);  
            dataList.add(map);  
        }  
        return new SimpleAdapter(context, dataList, R.layout.item_menu,  
                new String[]{"itemImage","itemText"}, new int[]{R.id.item_image,R.id.item_text});  
    }

	public void show(View v,boolean theme, int width, int gravity, int x, int y){
				
		// The background is swapped only when the theme differs from the last one applied;
		// lightTheme starts true, so the first dark call switches to mymenu_dialog_bgk1.
		if(theme!=lightTheme){
			contentView.findViewById(R.id.mainlayout)
				.setBackgroundResource(theme?R.drawable.mymenu_dialog_bgk:R.drawable.mymenu_dialog_bgk1);
			lightTheme=theme;
		}
			
		// A width of 0 or less keeps the previous width, which is WRAP_CONTENT at first.
		if (width>0)
			popupWindow.setWidth(width);
		// The bottom animation wins when gravity has both the bottom and top bits; neither gives
		// the default animation.
		if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
			popupWindow.setAnimationStyle(R.style.Animation_Dialog_Buttom);
		else if ((gravity & Gravity.TOP) == Gravity.TOP)
			popupWindow.setAnimationStyle(R.style.Animation_Dialog_Top);
		else 
			popupWindow.setAnimationStyle(R.style.Animation_Dialog_Default);
			
		contentView.setFocusableInTouchMode(true);
		popupWindow.showAtLocation(v, gravity, x, y);	
	}
}
