package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): receives a recognition server's answer. */
public interface NetworkCallback {
	void onResult(int status, String answer);
}
