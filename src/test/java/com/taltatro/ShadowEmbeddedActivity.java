package com.taltatro;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the host: Robolectric's ShadowActivity answers getParent from a field of its own
 * that only tests set, so an activity that LocalActivityManager embeds in an ActivityGroup would
 * have no parent. This answers with the parent that Activity.attach was given.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.<Activity>getField(activity, "mParent");
	}
}
