/*
 * Contract for a smart bar that opens, closes, and sets or reports its expanded flag.
 */
package com.draviria.remote.ui.smartbar;

public interface SmartBarController {

	void setExpanded(boolean expanded);
	boolean isExpanded();
	void open();
	void close();
}
