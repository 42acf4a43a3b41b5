package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): one match of a search. */
public class DalteNixResult {
	private final DalteNixItem item;

	DalteNixResult(DalteNixItem item) {
		this.item = item;
	}

	public DalteNixItem getItem() {
		return item;
	}
}
