package com.ideateca.core.util;

/**
 * Something that forwards the host activity's lifecycle calls to the listeners added to it.
 */
public interface ActivityNotifier {
	
	public void addActivityListener(ActivityListener listener);
	
	public void removeActivityListener(ActivityListener listener);
	
	public void removeAllActivityListeners();
}
