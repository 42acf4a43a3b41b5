package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): an engine error. */
public class DalteNixError {
	private final String message;

	DalteNixError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
