/*
 * Reveals the code-name list after a hidden gesture: hold for at least three seconds, drag more
 * than 100 pixels from the touch point, then lift. ACTION_DOWN records the start point and starts
 * a Timer that marks the long press. ACTION_MOVE, once that mark is set and the distance is
 * exceeded, cancels the timer and arms isShow. ACTION_UP then hides this view and asks the hosting
 * AboutPreference to show the list.
 */
package com.teltario.backuprestore;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class CodeNameView extends View {

	/**
	 * Set on the Timer's background thread after three seconds and read on the UI thread in
	 * ACTION_MOVE.
	 */
	boolean isLongClickModule = false;
	boolean isShow = false;
	Timer timer;
	float startX;
	float startY;
    private Context mContext;
	
	public CodeNameView(Context context) {
		super(context);
        mContext = context;
	}

	public CodeNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
	}

	public CodeNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		float x = 0, y = 0;
		double distance = 0;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:		
			{
				startX = event.getX();
				startY = event.getY();
				timer = new Timer();
				timer.schedule(new TimerTask() {					
					@Override
					public void run() {					
						isLongClickModule =true;	
						Log.d("CodeNameView", "ACTION_DOWN: isLongClickModule");
					}
				}, 3000);	//longclick timer(3 s)
				// Resets the previous gesture's flags; the timer waits three seconds, so it cannot
				// fire before these lines run.
				isLongClickModule = false;
				isShow = false;
			}
		
			break;
		case MotionEvent.ACTION_UP:
			{
				isLongClickModule =false;
				if (timer != null){
					timer.cancel();
					timer = null;
				}
			
				Log.d("CodeNameView", "ACTION_UP");
				if(isShow) {				
					Log.d("CodeNameView","CodeName Show!");
					// The cast requires this view's context to be an AboutPreference.
					this.setVisibility(View.GONE);
                    ((AboutPreference)mContext).showCodeNameLayout();
				}	
				isShow = false;
			}
		
			break;
		case MotionEvent.ACTION_MOVE:
			{
			if (event != null) {
				x = event.getX();
				y = event.getY();
				distance = Math.sqrt((x - startX) * (x - startX)
						+ (y - startY) * (y - startY));
				
				// Example: from (10,10), a move to (90,70) gives distance 100, which is not
				// enough, while (100,70) gives about 108. Requiring timer != null makes this arm
				// only once per gesture.
				if (distance > 100 && timer != null	&& isLongClickModule) {			
					timer.cancel();
					timer = null;
					isShow = true;
				}
			}
			}
			
			break;
		case MotionEvent.ACTION_CANCEL:
			isLongClickModule = false;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			isShow = false;
			break;
		default:
			break;
		}
		
		// Always consuming the event keeps the later MOVE and UP events of the gesture coming to
		// this view.
		return true;
	}

}
