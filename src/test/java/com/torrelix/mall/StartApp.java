package com.torrelix.mall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way its users run it: the back-end replacement on 127.0.0.1, the launcher, the
 * main looper run until the home screen has loaded; prints the texts on screen and writes
 * target/home.png. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRun.server();
		Activity main = AppRun.launch(new Intent());
		AppRun.idleFor(3500);
		View root = main.getWindow().getDecorView();
		AppRun.waitFor(() -> {
			List<String> texts = new ArrayList<>();
			AppRun.texts(root, texts);
			return texts.toString().contains("¥");
		});
		List<String> texts = new ArrayList<>();
		AppRun.texts(root, texts);
		System.out.println("On screen: " + texts);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/home.png");
	}
}
