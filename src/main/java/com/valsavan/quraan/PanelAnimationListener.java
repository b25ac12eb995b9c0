package com.valsavan.quraan;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listens to a SlidingPanel's hide animation and hides the panel (GONE) when it ends.
 */
final class PanelAnimationListener implements Animation.AnimationListener {
	final SlidingPanel panel;
	
	PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		panel.setVisibility(View.GONE);
	}
}
