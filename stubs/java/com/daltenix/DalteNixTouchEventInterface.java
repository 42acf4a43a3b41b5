package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): touch events on AR contents. */
public interface DalteNixTouchEventInterface {
	interface OnContentClickListener {
		void onClick(DalteNixContent content);
	}
}
