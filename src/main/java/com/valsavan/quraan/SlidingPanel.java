/*
 * Shows and hides a panel pinned to the bottom of a RelativeLayout parent, optionally sliding it
 * by its own height. The constructor reads the slide duration from XML attributes and loads a fade
 * animation. slide() then tracks the open flag and builds one AnimationSet per call, adding the
 * fade only when a visible panel is being hidden.
 */
package com.valsavan.quraan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean open = false;
	private Animation fadeAnimation = null;
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);  
		
	public SlidingPanel(Context context,AttributeSet set) {

		super(context,set);
		TypedArray a = context.obtainStyledAttributes(set, R.styleable.SlidingPanel);
		
		// Falls back to 300 ms when the layout XML sets no duration attribute.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
			
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	public final void slide(boolean bVisible, boolean bSlide) 
	{
		// A call asking for the state already held does nothing, so no animation restarts.
		if (bVisible == open) {
			return;
		}
		
		Rect rect = new Rect();
		// vis is false when no part of the panel is on screen; hiding then skips the animation and
		// goes straight to GONE.
		boolean vis = getLocalVisibleRect(rect );
		
		Animation slideAnimation = null;
        AnimationSet animation = new AnimationSet(true);
		
		open = bVisible;

		if(open) {
			
			RelativeLayout.LayoutParams params_parent = new RelativeLayout.LayoutParams(
		    		RelativeLayout.LayoutParams.FILL_PARENT, 
		    		RelativeLayout.LayoutParams.WRAP_CONTENT);
			params_parent.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			// Opening re-pins the panel to the parent's bottom edge at full width, so the slide
			// comes up from below.
			this.setLayoutParams( params_parent);
			setVisibility( View.VISIBLE );
			if (bSlide) {
				// Starts one panel height down and moves up into place; a 120 px tall panel slides
				// from y=120 to y=0.
				slideAnimation = 
						new TranslateAnimation(
								Animation.ABSOLUTE, 0.0f,
								Animation.ABSOLUTE, 0.0f,
								Animation.ABSOLUTE, getHeight(),
								Animation.ABSOLUTE, 0.0f
								);
			}
		} else {
			if(bSlide && vis) {
				slideAnimation = 
						new TranslateAnimation(
								Animation.ABSOLUTE, 0.0f,
								Animation.ABSOLUTE, 0.0f,
								Animation.ABSOLUTE, 0.0f,
								Animation.ABSOLUTE, getHeight()
								);
				// The view stays VISIBLE while it slides down; the listener is told when the
				// animation ends.
				slideAnimation.setAnimationListener( animationListener  );
				animation.addAnimation(fadeAnimation);
			} else {
				setVisibility( View.GONE );
			}
		}
		
		if (bSlide && slideAnimation != null) {
			animation.addAnimation(slideAnimation);
			
			// The duration set on the AnimationSet applies to both the slide and the fade.
			animation.setDuration( duration );
	        animation.setInterpolator( new AccelerateInterpolator(1.0f) );
	        startAnimation(animation);
		}
		
	}
	
}
