/*
 * Wraps a libgphoto2 camera through JNA. connect loads the driver and port lists, picks a camera
 * model by the caller's test, binds it to a port path and initialises it, leaving mContext and
 * mCamera for every later call. Settings go through single config widgets fetched by name, changed
 * and written back, with each widget freed afterwards. capture walks the shutter-speed choices by
 * the offsets in mBracket, downloads each shot into mFilesDir and restores the starting speed.
 * Every negative libgphoto2 result that passes through check becomes a GPhotoException.
 */
package com.tornelio.gphoto2;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.platform.unix.LibC;
import com.sun.jna.ptr.PointerByReference;
import com.tornelio.libgphoto2.CameraFilePath;
import com.tornelio.libgphoto2.LibGPhoto2;
import com.tornelio.libgphoto2.LibGPhoto2.CameraAbilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/** A camera driven through libgphoto2, one call at a time. */
public class GPhoto2 {
    private static final LibGPhoto2 lib = LibGPhoto2.INSTANCE;

    private Pointer mContext;
    private Pointer mCamera;
    /**
     * Offsets along the shutter-speed choices; the default single 0 makes capture shoot once at
     * the current speed.
     */
    private int[] mBracket = {0};
    private String mFilesDir;

    /** A failed call: the message is its name, the cause libgphoto2's text for the code. */
    public class GPhotoException extends IOException {
        public GPhotoException(String name, int code) {
            super(name, new Exception(lib.gp_result_as_string(code)));
        }
    }

    /**
     * Zero and positive results pass, so calls that return an index, such as the port path lookup,
     * can also go through check.
     */
    private void check(String name, int result) throws GPhotoException {
        if (result < 0) {
            throw new GPhotoException(name, result);
        }
    }

    public synchronized void open(int fd, int vendorId, int productId, int deviceClass, String devicePath, String libsPath) throws GPhotoException {
        // Picks the first driver model whose USB vendor and product ids both equal the given ones.
        connect(devicePath, libsPath, abilities -> abilities.usb_vendor == vendorId && abilities.usb_product == productId);
    }

    public synchronized void openPTP(String path, String hostname, String libsPath) throws GPhotoException {
        // The hostname is stored as a libgphoto2 setting before connect; the match then takes the
        // first model whose port bitmask includes GP_PORT_PTPIP.
        check("gp_setting_set", lib.gp_setting_set("ptp2_ip", "hostname", hostname));
        connect(path, libsPath, abilities -> (abilities.port & LibGPhoto2.GP_PORT_PTPIP) != 0);
    }

    /** Loads the drivers in libsPath and opens the first model that matches on the port at path. */
    private void connect(String path, String libsPath, Predicate<CameraAbilities> matches) throws GPhotoException {
        // libgphoto2 finds its camera and port drivers through these variables, so they must be
        // set before the lists load.
        LibC.INSTANCE.setenv("CAMLIBS", libsPath, 1);
        LibC.INSTANCE.setenv("IOLIBS", libsPath, 1);
        mContext = lib.gp_context_new();
        // One PointerByReference is reused as the out-parameter for the abilities list, the
        // camera, the port list and the port info.
        PointerByReference ref = new PointerByReference();
        lib.gp_abilities_list_new(ref);
        Pointer abilitiesList = ref.getValue();
        CameraAbilities abilities = new CameraAbilities();
        try {
            check("gp_abilities_list_load", lib.gp_abilities_list_load(abilitiesList, mContext));
            int count = lib.gp_abilities_list_count(abilitiesList);
            int index = 0;
            for (; index < count; index++) {
                // The native call fills the struct's memory, and read() copies it into the Java
                // fields that matches tests.
                check("gp_abilities_list_get_abilities", lib.gp_abilities_list_get_abilities(abilitiesList, index, abilities.getPointer()));
                abilities.read();
                if (matches.test(abilities)) {
                    break;
                }
            }
            // If the loop ran out, index equals count and the fixed error code raises a
            // GPhotoException; otherwise abilities holds the matched model.
            check("gp_abilities_list_lookup_model", index < count ? 0 : -105 /* GP_ERROR_MODEL_NOT_FOUND */);
        } finally {
            // The list is freed even on failure; abilities lives in the struct's own memory, so it
            // stays usable afterwards.
            lib.gp_abilities_list_free(abilitiesList);
        }
        check("gp_camera_new", lib.gp_camera_new(ref));
        mCamera = ref.getValue();
        check("gp_camera_set_abilities", lib.gp_camera_set_abilities(mCamera, abilities));
        lib.gp_port_info_list_new(ref);
        Pointer portList = ref.getValue();
        try {
            check("gp_port_info_list_load", lib.gp_port_info_list_load(portList));
            // Returns the port's index or a negative error, which check turns into an exception.
            int index = lib.gp_port_info_list_lookup_path(portList, path);
            check("gp_port_info_list_lookup_path", index);
            check("gp_port_info_list_get_info", lib.gp_port_info_list_get_info(portList, index, ref));
            check("gp_camera_set_port_info", lib.gp_camera_set_port_info(mCamera, ref.getValue()));
        } finally {
            lib.gp_port_info_list_free(portList);
        }
        // Init comes last, after the abilities and port info are set on the camera.
        check("gp_camera_init", lib.gp_camera_init(mCamera, mContext));
    }

    /** capture() then shoots the current shutter speed and three choices either side of it. */
    public synchronized void initHDR() {
        mBracket = new int[] {0, -3, 3};
    }

    private Pointer widget(String name) throws GPhotoException {
        PointerByReference widget = new PointerByReference();
        // Each caller releases the fetched widget with gp_widget_free in a finally.
        check("gp_camera_get_single_config", lib.gp_camera_get_single_config(mCamera, name, widget, mContext));
        return widget.getValue();
    }

    private void setWidget(String name, Pointer widget) throws GPhotoException {
        check("gp_camera_set_single_config", lib.gp_camera_set_single_config(mCamera, name, widget, mContext));
    }

    /** Sets a choice widget to its choice at pick(current index), within bounds; returns the old index. */
    private int setChoice(String name, IntUnaryOperator pick) throws GPhotoException {
        Pointer widget = widget(name);
        try {
            List<String> choices = new ArrayList<>();
            PointerByReference text = new PointerByReference();
            for (int i = 0; i < lib.gp_widget_count_choices(widget); i++) {
                lib.gp_widget_get_choice(widget, i, text);
                choices.add(text.getValue().getString(0));
            }
            check("gp_widget_get_value", lib.gp_widget_get_value(widget, text));
            // If the current text isn't among the choices, current is −1. pick's result is clamped
            // either way, and with no choices at all, choices.get(0) throws.
            int current = choices.indexOf(text.getValue().getString(0));
            // For example, with 50 choices, current index 48 and a pick of +3, the result 51 is
            // clamped to 49, the last choice.
            int chosen = Math.max(0, Math.min(choices.size() - 1, pick.applyAsInt(current)));
            lib.gp_widget_set_value(widget, choices.get(chosen));
            // Setting the value only changes the local widget; writing it back applies it to the
            // camera.
            setWidget(name, widget);
            return current;
        } finally {
            lib.gp_widget_free(widget);
        }
    }

    /** The value of a text or choice config widget, such as "cameramodel". */
    public synchronized String getConfig(String name) throws GPhotoException {
        Pointer widget = widget(name);
        try {
            PointerByReference value = new PointerByReference();
            check("gp_widget_get_value", lib.gp_widget_get_value(widget, value));
            return value.getValue().getString(0);
        } finally {
            lib.gp_widget_free(widget);
        }
    }

    /** Moves along the shutter-speed choices (longest first): positive steps let in less light. */
    public synchronized void changeShutterSpeed(int steps) throws GPhotoException {
        // For example, steps 2 from index 5 selects index 7.
        setChoice("shutterspeed", index -> index + steps);
    }

    public synchronized void setFilesDirLocation(String dir) {
        mFilesDir = dir;
    }

    /** Shoots the bracket into the files dir; returns the paths in order. */
    public synchronized Vector<String> capture() throws GPhotoException {
        Vector<String> paths = new Vector<>();
        // An identity pick reads the current index, rewriting the same value, to use as the
        // bracket's base.
        int base = setChoice("shutterspeed", index -> index);
        try {
            for (int offset : mBracket) {
                // With base 20 and the HDR bracket, this shoots at indices 20, 17 and 23; near
                // either end the offsets are clamped, so two shots can share a speed.
                setChoice("shutterspeed", index -> base + offset);
                CameraFilePath path = new CameraFilePath();
                check("gp_camera_capture", lib.gp_camera_capture(mCamera, LibGPhoto2.GP_CAPTURE_IMAGE, path, mContext));
                File target = new File(mFilesDir, Native.toString(path.name));
                Pointer file = newFile();
                try {
                    check("gp_camera_file_get", lib.gp_camera_file_get(mCamera, Native.toString(path.folder), Native.toString(path.name),
                            LibGPhoto2.GP_FILE_TYPE_NORMAL, file, mContext));
                    check("gp_file_save", lib.gp_file_save(file, target.getPath()));
                } finally {
                    lib.gp_file_unref(file);
                }
                paths.add(target.getPath());
            }
        } finally {
            // Restores the starting speed even if a shot failed.
            setChoice("shutterspeed", index -> base);
        }
        return paths;
    }

    private Pointer newFile() throws GPhotoException {
        PointerByReference file = new PointerByReference();
        lib.gp_file_new(file);
        return file.getValue();
    }

    public synchronized byte[] capturePreview(boolean focus) throws GPhotoException {
        if (focus) {
            Pointer widget = widget("autofocusdrive");
            try {
                // The autofocus drive is a toggle, so it takes a pointer to an int rather than a
                // text value.
                lib.gp_widget_set_value(widget, new IntByReference(1));
                setWidget("autofocusdrive", widget);
            } finally {
                lib.gp_widget_free(widget);
            }
        }
        Pointer file = newFile();
        try {
            check("gp_camera_capture_preview", lib.gp_camera_capture_preview(mCamera, file, mContext));
            PointerByReference data = new PointerByReference();
            LongByReference size = new LongByReference();
            check("gp_file_get_data_and_size", lib.gp_file_get_data_and_size(file, data, size));
            // The bytes are copied into a Java array before the finally releases the CameraFile
            // that holds them; the long size is narrowed to int.
            return data.getValue().getByteArray(0, (int) size.getValue());
        } finally {
            lib.gp_file_unref(file);
        }
    }

    public synchronized void setAutoExposureMode(int choice) throws IOException {
        // choice is an index into the mode's choices, clamped to their range.
        setChoice("autoexposuremode", index -> choice);
    }

    public synchronized void close() {
        if (mCamera != null) {
            // The camera is exited and released before the context it used; nulling both makes
            // repeated close calls do nothing.
            lib.gp_camera_exit(mCamera, mContext);
            lib.gp_camera_unref(mCamera);
            mCamera = null;
        }
        if (mContext != null) {
            lib.gp_context_unref(mContext);
            mContext = null;
        }
    }
}
