package com.selvinex.cocoonjs;

import android.view.KeyEvent;

/**
 * Receives the events of a CocoonJSView. Set it with CocoonJSView.setCocoonJSViewListener.
 */
public interface CocoonJSViewListener {
	
	public void onLoadStarted(CocoonJSView view);
	
	public void onLoadFinished(CocoonJSView view, String runtimeName);
	
	public void onLoadFailed(CocoonJSView view, String msg, String runtimeName);
	
	public void onReload(CocoonJSView view);
	
	public void onExit(CocoonJSView view);
	
	/**
	 * @return true if the event was handled, so the view's default dispatch does not run.
	 */
	public boolean dispatchKeyEvent(CocoonJSView view, KeyEvent event);
}
