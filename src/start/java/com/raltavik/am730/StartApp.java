package com.raltavik.am730;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see the README): starts the stand-in servers and SplashActivity in
 * Robolectric, lets the load finish, and for each screen that opens prints what it shows and
 * saves a screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private int screens;

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in servers at " + Device.start().base);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show("SplashActivity", splash);
		Intent home = Device.nextStarted("MainActivity", MainActivity.class);
		MainActivity main = Device.home(home);
		show("MainActivity with the headline", main);
		// a tap anywhere on the headline closes it
		main.getSupportFragmentManager().findFragmentById(R.id.overlay).getView().performClick();
		Device.waitFor("the headline to close", () -> main.findViewById(R.id.simpleImageView) == null);
		show("MainActivity", main);
	}

	private void show(String name, Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View root = activity.getWindow().getDecorView();
		// the shot is of the screen once its animations are over: views on their way out are gone
		endAnimations(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		System.out.println("== " + name + " (" + activity.getTitle() + ")");
		for (String text : Views.strings(root))
			System.out.println("  " + text);
		File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
		file.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("   screenshot: " + file);
	}

	private static void endAnimations(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++)
				endAnimations(group.getChildAt(i));
		}
	}

}
