package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): told whether the cloud collection could be set. */
public interface SetCloudCollectionListener {
	void collectionReady();

	void setCollectionFailed(DalteNixError error);
}
