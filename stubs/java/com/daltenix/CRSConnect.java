package com.daltenix;

import java.io.IOException;

/** Stand-in for the DalteNix AR engine (no registry serves it): how the engine talks to a cloud recognition server. */
public abstract class CRSConnect {
	public abstract void setSearchUrl(String url);

	public abstract void setConnectUrl(String url);

	public abstract void connect(ConnectParams session, NetworkCallback callback) throws IOException;

	public abstract void search(SearchParams session, NetworkCallback callback) throws IOException;
}
