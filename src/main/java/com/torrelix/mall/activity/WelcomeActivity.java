/*
 * All extras of the launching Intent are copied onto the MainActivity Intent, and finish() keeps
 * this screen off the back stack.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：闪屏由MainActivity自己显示，这里只把启动参数（如推送的"jPush"）转交给MainActivity
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
		finish();
	}

}
