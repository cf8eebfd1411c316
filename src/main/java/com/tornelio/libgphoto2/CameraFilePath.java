package com.tornelio.libgphoto2;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * This corresponds to the gphoto2 struct CameraFilePath defined in
 * gphoto2-camera.h.
 */
public class CameraFilePath extends Structure {

	/**
	 * Source name
	 */
	public byte[] name;
	/**
	 * Source folder
	 */
	public byte[] folder;

	/**
	 * public constructor. Required by {@link Structure}
	 */
	public CameraFilePath() {
		super();
		// Each name is a fixed-size array laid inline (name[128], folder[1024] in gphoto2-camera.h),
		// so the structure has a fixed size before native code fills it.
		name = new byte[128];
		folder = new byte[1024];
	}

	/**
	 * Provide field ordering for native access. Required by {@link Structure}.
	 * 
	 * @return a List<String> containing the field names in the order they are
	 *         declared
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		// JNA computes field offsets from this list, so it must follow the native declaration
		// order.
		return Arrays.asList("name", "folder");
	}

	public CameraFilePath(byte[] name, byte[] folder) {
		this.name = name;
		this.folder = folder;
	}

	public static class ByValue extends CameraFilePath implements Structure.ByValue {
	}

	public static class ByReference extends CameraFilePath implements Structure.ByReference {
	}
}
