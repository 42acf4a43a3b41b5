package com.daltenix;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the DalteNix AR engine (no registry serves it): the activity that hosts the camera; onCreate hands over to onPostCreate(). */
public abstract class DalteNixActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onPostCreate();
	}

	@Override
	protected void onDestroy() {
		if (CraftARSDK.Instance().activity == this) {
			CraftARSDK.Instance().stopFinder();
		}
		super.onDestroy();
	}

	public abstract void onPostCreate();

	public abstract void onPreviewStarted(int width, int height);

	public abstract void onCameraOpenFailed();
}
