package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): what a search request carries. */
public class SearchParams {
	public final byte[] image;
	public boolean requestBoundingBoxes = false;
	public String appID;
	public String sdkVersion = "stand-in";

	SearchParams(byte[] image, String appID) {
		this.image = image;
		this.appID = appID;
	}
}
