/*
 * Builds a full-window loading dialog: a half-transparent black layer with a 70 dp image in its
 * centre that spins without end. The dialog is returned unshown, so the caller shows and dismisses
 * it.
 */
package com.weldabex.glst.id.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldabex.glst.id.R;
import com.weldabex.glst.id.util.CommonUtil;
import com.weldabex.glst.id.util.SupportDepractedUtil;

public class ProgressDlg {
	public static Dialog progressDlgImage(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.getWindow().getContext().setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		RelativeLayout relativeLayout = new RelativeLayout(context);
		// The layout has layout params only after setContentView attaches it, so this call must
		// come before getLayoutParams.
		dialog.setContentView(relativeLayout);
		ViewGroup.LayoutParams layoutParam = relativeLayout.getLayoutParams();
		layoutParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		// Alpha 128 of 255 gives a black layer at about half opacity.
		relativeLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));
		
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(SupportDepractedUtil.getDrawable(context, R.drawable.loading));
		
		relativeLayout.addView(imageView);

		// Adding the image to a RelativeLayout gives it RelativeLayout.LayoutParams, which makes
		// the cast below valid.
		layoutParam = imageView.getLayoutParams();
		((RelativeLayout.LayoutParams)layoutParam).addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParam.width = CommonUtil.PixelFromDP(context, 70);
		layoutParam.height = CommonUtil.PixelFromDP(context, 70);
		
		// Both pivots at 0.5 of the image's own size make it turn about its centre: one turn every
		// 800 ms, at constant speed, repeated.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);		
		
		rotateAnimation.setDuration(800);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		
		imageView.startAnimation(rotateAnimation);		
		
		// Back and outside touches cannot close it, so the caller must always call dismiss.
		dialog.setCancelable(false);
		return dialog;
	}
}
