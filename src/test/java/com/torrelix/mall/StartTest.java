/*
 * Checks that the launcher opens MainActivity and that clicking each of the five tab controls
 * leaves only its paired fragment visible. It also checks that the splash image is no longer
 * visible afterwards.
 */
package com.torrelix.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torrelix.mall.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher opens MainActivity, its splash ends and each of the five tabs shows its fragment. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * TABS and FRAGMENTS pair by index: clicking TABS[i] must show FRAGMENTS[i] and hide every
	 * other fragment.
	 */
	private static final int[] TABS = {R.id.rb_home, R.id.rb_sort, R.id.rl_find, R.id.rl_cart, R.id.rl_mine};
	private static final int[] FRAGMENTS = {R.id.fragment_home, R.id.fragment_sort, R.id.fragment_find,
			R.id.fragment_cart, R.id.fragment_mine};

	@Test
	public void launcherOpensMainWithFiveTabs() throws Exception {
		AppRun.server();
		MainActivity main = AppRun.home();
		FragmentManager manager = main.getSupportFragmentManager();
		// Walks from the last tab back to the first, so the final click returns to the first tab.
		for (int tab = TABS.length - 1; tab >= 0; tab--) {
			main.findViewById(TABS[tab]).performClick();
			AppRun.waitFor(() -> true);
			for (int i = 0; i < FRAGMENTS.length; i++) {
				Fragment fragment = manager.findFragmentById(FRAGMENTS[i]);
				assertEquals("tab " + tab + ", fragment " + i, i != tab, fragment.isHidden());
			}
		}
		assertTrue(main.findViewById(R.id.iv_splash).getVisibility() != android.view.View.VISIBLE);
	}
}
