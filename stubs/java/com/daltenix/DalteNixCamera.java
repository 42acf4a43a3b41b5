package com.daltenix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stand-in for the DalteNix AR engine (no registry serves it): the device camera. Its frames are the picture files that the system property
 * daltenix.camera.frames names (separated by the path separator), taken in turn.
 */
public class DalteNixCamera {
	public static final String FRAMES_SETTING = "daltenix.camera.frames";
	static final int WIDTH = 640, HEIGHT = 480;
	private final ArrayList<byte[]> frames = new ArrayList<>();
	private boolean open = true;
	private int next;

	DalteNixCamera(String setting) {
		for (String path : setting.split(File.pathSeparator)) {
			if (path.isEmpty()) continue;
			try {
				frames.add(Files.readAllBytes(new File(path).toPath()));
			} catch (IOException e) {
				CLog.e("Camera can't read frame " + path);
				open = false;
			}
		}
	}

	boolean isOpen() {
		return open;
	}

	synchronized byte[] nextFrame() {
		return frames.isEmpty() ? null : frames.get(next++ % frames.size());
	}
}
