package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): what an AR item shows while it is tracked. */
public abstract class DalteNixContentBase {
	abstract void show(DalteNixActivity activity);

	abstract void hide();
}
