package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): what a connect request carries. */
public class ConnectParams {
	public final String collectionToken;

	ConnectParams(String collectionToken) {
		this.collectionToken = collectionToken;
	}
}
