package com.daltenix;

import java.util.ArrayList;

/** Stand-in for the DalteNix AR engine (no registry serves it): receives the finder's results. */
public interface DalteNixSearchResponseHandler {
	void searchResults(ArrayList<DalteNixResult> results, long queryDuration, int queryId);

	void searchFailed(DalteNixError error, int queryId);
}
