/*
 * Shows an update prompt with the new version code and update log, and displays itself as soon as
 * it is constructed. The constructor fills the layout's text views. When the force flag is "1", it
 * reveals the forced-update notice and relabels the cancel button as exit. Either button reports
 * the choice to the DialogListener, true for confirm and false for cancel, and then dismisses the
 * dialog.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;

public class UpdateDialog extends Dialog implements View.OnClickListener {

	private TextView tv_sure, tv_cancel;
	private TextView tv_version_code, tv_force, tv_log;
	private DialogListener mDialogListener;

	public UpdateDialog(Context context, String version_code, String force,
			String update_log, DialogListener dialogListener) {
		super(context, R.style.Transparent);

		mDialogListener = dialogListener;
		setContentView(R.layout.dialog_update);
		// Construction itself shows the dialog, so callers need not call show(); the centred,
		// content-width, full-height window parameters are applied only after this.
		show();

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);

		tv_version_code = (TextView) findViewById(R.id.tv_version_code);
		tv_version_code.setText(version_code);
		tv_force = (TextView) findViewById(R.id.tv_force);
		tv_log = (TextView) findViewById(R.id.tv_log);
		tv_log.setText("【更新】" + update_log);
		tv_sure = (TextView) findViewById(R.id.tv_sure);
		tv_sure.setOnClickListener(this);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);

		// Only the exact string "1" forces the update, and force must not be null; any other value
		// keeps the layout's own notice visibility and cancel text.
		if (force.equals("1")) {
			tv_force.setVisibility(View.VISIBLE);
			tv_cancel.setText("退出程序");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sure:
			mDialogListener.returnActivity(true);
			dismiss();
			break;
		case R.id.tv_cancel:
			mDialogListener.returnActivity(false);
			dismiss();
			break;
		}
	}

}
