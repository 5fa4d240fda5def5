package cn.velvevik.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Floating ImageView placed through WindowManager. A short tap opens the app, a drag moves it, and
 * the position is saved when a drag or a long touch ends.
 */
public class FloatBallView extends ImageView{
	private float rawX;                   
	private float rawY;                    
	private float downX;                   
	private float downY;  
	private boolean maybeTap;
	private long downTime;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	
	private void openMainScreen(){
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean floatMode=pref.getBoolean("FloatMode",true);
		if(floatMode){
			Intent i=new Intent(getContext(),FloatActivity.class);
			// NEW_TASK lets the activity start from a non-Activity context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
			getContext().startActivity(i);
		}
		else{
			Intent i=new Intent(getContext(),MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
			getContext().startActivity(i);
		}
	}

	public FloatBallView(Context context){
		super(context);
		windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// This shares MainApp's params object, so position changes here write into it.
		layoutParams = MainApp.floatLayoutParams;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		rawX=event.getRawX();
		// Raw Y is shifted up 25 pixels before being used for placement.
		rawY=event.getRawY()-25;		

		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:				
				downX=event.getX();
				downY=event.getY();                
				// The touch may be a tap until it starts a drag. Dragging starts only after the
				// finger travels 20dp; at density 2 that is 40 pixels.
				maybeTap=true; 	
				downTime=System.currentTimeMillis();				
				break;
			case MotionEvent.ACTION_MOVE:				
				if(maybeTap){
					float dx=Math.abs(event.getX()-downX);
					float dy=Math.abs(event.getY()-downY);
					if(dx>=20*getResources().getDisplayMetrics().density||dy>=20*getResources().getDisplayMetrics().density){
						maybeTap=false;
					}
					break;
				}								
				updatePosition();								
				break;
			case MotionEvent.ACTION_UP:				
				// A touch shorter than 300 ms that never started a drag counts as a tap. Drags and
				// longer touches save the position, even if the ball never moved.
				if(maybeTap&&(System.currentTimeMillis()-downTime)<300){	
					openMainScreen();
				}
				else{
					SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					editor.putInt("FloatViewX",layoutParams.x);
					editor.putInt("FloatViewY",layoutParams.y);
					editor.commit();
				}
				downX=downY=0.0f;
				break;
		}
		
		return true;
	}
	
	private void updatePosition(){
		layoutParams.x=(int)(rawX-downX);
		layoutParams.y=(int)(rawY-downY);
		// Exceptions from updateViewLayout, such as when the view is not attached, are ignored.
		try{
			windowManager.updateViewLayout(this,layoutParams);
		}
		catch(Exception e){
		}
	}	
}
