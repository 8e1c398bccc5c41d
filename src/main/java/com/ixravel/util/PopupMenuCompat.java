/*
 * Builds a scrollable vertical list of text or image items and shows it as a popup next to an
 * anchor view. Items are added through the two addView overloads into a LinearLayout inside a
 * ScrollView; showAtView then wraps that ScrollView in a new PopupWindow and opens it below or
 * above the anchor. Add items before calling showAtView, because the above placement measures the
 * list at that moment. dismiss closes the last window shown.
 */
package com.ixravel.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixravel.R;

public class PopupMenuCompat {
	private LinearLayout ll;
	private ScrollView scroll;
	private Activity act;
	PopupWindow window;
	/**
	 * Pixel sizes computed once from dp values for the current screen density.
	 */
	private int paddingLeft, paddingTop, paddingRight, drawablePadding;
	public PopupMenuCompat(Activity a){
		act = a;
		scroll = new ScrollView(a);
		scroll.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll = new LinearLayout(a);
		ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(ll);
		// Converts dp to pixels and truncates: at density 2.0, 8 dp gives 16 px and 30 dp gives 60
		// px.
		drawablePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, a.getResources().getDisplayMetrics() );
		paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, a.getResources().getDisplayMetrics() );
		paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, a.getResources().getDisplayMetrics() );
		paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, a.getResources().getDisplayMetrics() );
	}
	
	/**
	 * Padding and compound-drawable setup apply only when d is non-null; a text item without an
	 * icon keeps TextView's default padding.
	 */
	public View addView(int id, String text, Drawable d, OnClickListener listener){
		TextView tv = new TextView(act);
		tv.setOnClickListener(listener);
		tv.setText(text);
		tv.setId(id);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(d!=null){
			// Below KitKat the icon goes on the absolute left; otherwise it goes at the start
			// edge, so it moves to the right in right-to-left layouts.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
			}
			else{
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null);
				tv.setPaddingRelative(paddingLeft, paddingTop, paddingRight, paddingTop);
			}
		tv.setCompoundDrawablePadding(drawablePadding);
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundResource(R.drawable.galbtn);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		ll.addView(tv);
		
		return tv;
	}
	
	/**
	 * Adds an item that shows only the image resource d, padded like an icon text item.
	 */
	public View addView(int id, int d, OnClickListener listener){
		ImageView iv = new ImageView(act);
		iv.setOnClickListener(listener);
		iv.setImageResource(d);
		iv.setId(id);
		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		iv.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
		iv.setBackgroundResource(R.drawable.galbtn);
		ll.addView(iv);
		
		return iv;
	}
	
	/**
	 * Each call makes a new PopupWindow around the same ScrollView, replacing the stored window.
	 */
	public void showAtView(View anchorView, boolean above, OnDismissListener listener){
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable, outside-touchable window closes on back press or an outside tap, which then
		// fires the dismiss listener.
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.darkGreyDrawable));
		window.setFocusable(true);
		if(listener != null)
			window.setOnDismissListener(listener);
		
		// showAsDropDown places the popup under the anchor; the negative offset lifts it by the
		// anchor's height plus the menu's, e.g. anchor 100 px and menu 300 px give -400, so the
		// menu ends where the anchor begins.
		if(above){
			scroll.measure(0, 0);//METHOD CALL REQUIRED TO GET VALUE NEXT LINE
			window.showAsDropDown(anchorView, 0, -(anchorView.getHeight() + scroll.getMeasuredHeight()));//Get the menu to show on top of anchor view
			// Makes the menu at least as wide as the anchor, set after the popup is shown.
			scroll.setMinimumWidth(anchorView.getWidth());
			ll.setMinimumWidth(anchorView.getWidth());
		}
		else
			window.showAsDropDown(anchorView);
	}
	
	/**
	 * Safe before any showAtView call, when window is still null.
	 */
	public void dismiss(){
		if(window!=null)
			window.dismiss();
	}
	
}
