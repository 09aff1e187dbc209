/*
 * Builds a yes/no dialog in code: a white rounded panel with the message, a divider, and a bar
 * with cancel and sure buttons, then shows it at once. A click on either button tells the listener
 * whether it was the sure button, then dismisses.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;

/**
 * 是/否确认框：tv_sure返回true，tv_cancel返回false。构造时即显示，调用方可再用findViewById改按钮文字
 */
public class DialogStyle1 extends Dialog implements View.OnClickListener {

	private DialogListener mDialogListener;
	private float mDensity;

	public DialogStyle1(Context context, String text, DialogListener listener) {
		super(context, R.style.Transparent);
		mDialogListener = listener;
		// Density turns dp into pixels in dp(); at density 2.0, dp(270) gives a dialog 540 pixels
		// wide.
		mDensity = context.getResources().getDisplayMetrics().density;

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(8 * mDensity);
		root.setBackground(bg);
		// 提示内容
		TextView tv_dialog_title = new TextView(context);
		tv_dialog_title.setText(text);
		tv_dialog_title.setTextSize(16);
		tv_dialog_title.setTextColor(0xff333333);
		tv_dialog_title.setGravity(Gravity.CENTER);
		tv_dialog_title.setMinHeight(dp(90));
		tv_dialog_title.setPadding(dp(20), dp(20), dp(20), dp(20));
		root.addView(tv_dialog_title);
		// A height of 1 is one raw pixel, not 1 dp, so the divider stays thin at any density.
		root.addView(line(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		// 取消 | 确定
		LinearLayout bar = new LinearLayout(context);
		addButton(bar, "取消", R.id.tv_cancel, 0xff666666);
		bar.addView(line(context), new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
		// The fixed ids R.id.tv_cancel and R.id.tv_sure are what onClick and subclasses such as
		// AgainBuyDialog use to tell the buttons apart or find them.
		addButton(bar, "确定", R.id.tv_sure, 0xffe4393c);
		root.addView(bar);

		setContentView(root, new ViewGroup.LayoutParams(dp(270), ViewGroup.LayoutParams.WRAP_CONTENT));
		// show() runs inside the constructor, so creating the dialog displays it, and a subclass
		// constructor changes views that are already on screen.
		show();
		// Touching outside closes the dialog without calling the listener, so the caller gets
		// neither true nor false.
		setCanceledOnTouchOutside(true);
	}

	private int dp(int value) {
		// Truncates toward zero: 45 dp at density 1.5 is 67.5, which gives 67 pixels.
		return (int) (value * mDensity);
	}

	private View line(Context context) {
		View line = new View(context);
		line.setBackgroundColor(0xffdddddd);
		return line;
	}

	private void addButton(LinearLayout bar, String text, int id, int color) {
		TextView tv = new TextView(bar.getContext());
		tv.setId(id);
		tv.setText(text);
		tv.setTextSize(16);
		tv.setTextColor(color);
		tv.setGravity(Gravity.CENTER);
		tv.setOnClickListener(this);
		bar.addView(tv, new LinearLayout.LayoutParams(0, dp(45), 1));
	}

	@Override
	public void onClick(View v) {
		if (mDialogListener != null) {
			// Any click other than on tv_sure, which here means tv_cancel, reports false; a null
			// listener skips the report but still dismisses.
			mDialogListener.returnActivity(v.getId() == R.id.tv_sure);
		}
		dismiss();
	}
}
