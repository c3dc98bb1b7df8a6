package com.ideateca.core.util;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The layout shared by every CocoonJSView of the process. It holds the GL surface at index 0.
 */
public class TouchEventsHandlingLayout extends FrameLayout {
	
	public TouchEventsHandlingLayout(Context context) {
		super(context);
	}
}
