package com.daltenix;

import android.content.Context;
import android.view.View;

/** Stand-in for the DalteNix AR engine (no registry serves it): the camera preview surface. */
public class DalteNixCameraView extends View {
	public DalteNixCameraView(Context context) {
		super(context);
	}
}
