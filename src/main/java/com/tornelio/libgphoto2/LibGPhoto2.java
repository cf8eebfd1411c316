/*
 * Declares, for JNA, the part of libgphoto2's C API that GPhoto2 uses: the library is loaded by
 * name once as INSTANCE, and each method maps onto the native function of the same name. Native
 * objects travel as opaque Pointers, out-parameters as PointerByReference or LongByReference, and
 * the abilities record as a Structure with the C layout.
 */
package com.tornelio.libgphoto2;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/** The libgphoto2 functions that GPhoto2 calls; an int result is GP_OK (0) or a negative error. */
public interface LibGPhoto2 extends Library {
    /**
     * Loaded when the interface is first used; loading fails if no library named gphoto2 can be
     * found.
     */
    LibGPhoto2 INSTANCE = Native.load("gphoto2", LibGPhoto2.class);

    /**
     * A bit in CameraAbilities.port, tested with & when matching PTP/IP models.
     */
    int GP_PORT_PTPIP = 1 << 4;
    int GP_CAPTURE_IMAGE = 0;
    int GP_FILE_TYPE_NORMAL = 1;

    /** gphoto2-abilities-list.h's CameraAbilities. */
    @Structure.FieldOrder({"model", "status", "port", "speed", "operations", "file_operations", "folder_operations",
            "usb_vendor", "usb_product", "usb_class", "usb_subclass", "usb_protocol", "library", "id", "device_type",
            "reserved"})
    class CameraAbilities extends Structure implements Structure.ByValue {
        // JNA lays the fields out in FieldOrder order and sizes arrays from their Java lengths, so
        // the order and every array length must match the C struct exactly.
        public byte[] model = new byte[128];
        public int status, port;
        public int[] speed = new int[64];
        public int operations, file_operations, folder_operations;
        public int usb_vendor, usb_product, usb_class, usb_subclass, usb_protocol;
        public byte[] library = new byte[1024];
        public byte[] id = new byte[1024];
        public int device_type;
        public int[] reserved = new int[7];
    }

    Pointer gp_context_new();
    void gp_context_unref(Pointer context);
    /**
     * JNA converts the returned C string to a Java String.
     */
    String gp_result_as_string(int result);
    int gp_setting_set(String id, String key, String value);
    int gp_abilities_list_new(PointerByReference list);
    int gp_abilities_list_load(Pointer list, Pointer context);
    int gp_abilities_list_count(Pointer list);
    int gp_abilities_list_get_abilities(Pointer list, int index, Pointer abilities);
    int gp_abilities_list_free(Pointer list);
    int gp_port_info_list_new(PointerByReference list);
    int gp_port_info_list_load(Pointer list);
    int gp_port_info_list_lookup_path(Pointer list, String path);
    /**
     * info receives the entry's pointer, which GPhoto2 passes to gp_camera_set_port_info before
     * freeing the list.
     */
    int gp_port_info_list_get_info(Pointer list, int index, PointerByReference info);
    int gp_port_info_list_free(Pointer list);
    int gp_camera_new(PointerByReference camera);
    /**
     * CameraAbilities is marked ByValue, so the whole struct is passed by value here.
     */
    int gp_camera_set_abilities(Pointer camera, CameraAbilities abilities);
    int gp_camera_set_port_info(Pointer camera, Pointer info);
    int gp_camera_init(Pointer camera, Pointer context);
    int gp_camera_exit(Pointer camera, Pointer context);
    int gp_camera_unref(Pointer camera);
    int gp_camera_get_single_config(Pointer camera, String name, PointerByReference widget, Pointer context);
    int gp_camera_set_single_config(Pointer camera, String name, Pointer widget, Pointer context);
    int gp_widget_get_value(Pointer widget, PointerByReference value);
    int gp_widget_set_value(Pointer widget, Object value); // String, or IntByReference for a toggle
    int gp_widget_count_choices(Pointer widget);
    int gp_widget_get_choice(Pointer widget, int index, PointerByReference choice);
    int gp_widget_free(Pointer widget);
    /**
     * A Structure parameter is passed by reference, so the camera fills path's folder and name.
     */
    int gp_camera_capture(Pointer camera, int type, CameraFilePath path, Pointer context);
    int gp_camera_capture_preview(Pointer camera, Pointer file, Pointer context);
    int gp_camera_file_get(Pointer camera, String folder, String name, int type, Pointer file, Pointer context);
    int gp_file_new(PointerByReference file);
    /**
     * data receives a pointer to the file's bytes, and size receives their count.
     */
    int gp_file_get_data_and_size(Pointer file, PointerByReference data, LongByReference size);
    int gp_file_save(Pointer file, String filename);
    int gp_file_unref(Pointer file);
}
