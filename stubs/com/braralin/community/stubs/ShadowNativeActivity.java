package com.braralin.community.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for NativeActivity's platform glue, which Robolectric lacks: a plain focusable view
 * takes the native surface's place as the window's content and gets focus, then Activity.onCreate
 * runs. Registered for every run in robolectric.properties.
 */
@Implements(NativeActivity.class)
public final class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	private NativeActivity activity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// NativeActivity's own onCreate loads the native library and hands it the window surface;
		// this loads nothing and shows a plain focusable view.
		final View surface = new View(activity);
		surface.setFocusable(true);
		activity.setContentView(surface);
		surface.requestFocus();
		reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
	}

	/** Reaches Activity.onCreate past NativeActivity's own. */
	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
