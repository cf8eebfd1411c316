/*
 * Stand-in for the DSLR (a device): a libgphoto2 camera driver serving the JPEGs in the folder named
 * by DSLR_FRAMES, in name order, as previews and captures, with the config widgets the app uses.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <gphoto2/gphoto2-library.h>
#include <gphoto2/gphoto2-result.h>

#define MODEL "Stand-in DSLR"
static const char *speeds[] = {"30", "15", "8", "4", "2", "1", "1/2", "1/4", "1/8", "1/15", "1/30",
	"1/60", "1/125", "1/250", "1/500", "1/1000", "1/2000", "1/4000", NULL};
static const char *modes[] = {"P", "TV", "AV", "Manual", "Bulb", "A_DEP", "DEP", "Custom", "Lock", "Green", NULL};
static char shutter[16], mode[16], frames[64][1024];
static int focus, nframes, previews, shots;

int camera_id(CameraText *id)
{
	strcpy(id->text, "standin-dslr");
	return GP_OK;
}

int camera_abilities(CameraAbilitiesList *list)
{
	CameraAbilities a;
	memset(&a, 0, sizeof(a));
	strcpy(a.model, MODEL);
	a.status = GP_DRIVER_STATUS_EXPERIMENTAL;
	a.port = GP_PORT_USB | GP_PORT_PTPIP;
	a.usb_vendor = 0x04a9;
	a.usb_product = 0x0001;
	a.operations = GP_OPERATION_CAPTURE_IMAGE | GP_OPERATION_CAPTURE_PREVIEW | GP_OPERATION_CONFIG;
	return gp_abilities_list_append(list, a);
}

static int get_file(CameraFilesystem *fs, const char *folder, const char *name, CameraFileType type,
		    CameraFile *file, void *data, GPContext *context)
{
	int shot;
	if (sscanf(name, "IMG_%d.JPG", &shot) != 1 || shot < 1 || shot > shots)
		return GP_ERROR_FILE_NOT_FOUND;
	return gp_file_open(file, frames[(shot - 1) % nframes]);
}

static CameraFilesystemFuncs fs_funcs = {.get_file_func = get_file};

static int capture(Camera *camera, CameraCaptureType type, CameraFilePath *path, GPContext *context)
{
	strcpy(path->folder, "/DCIM");
	sprintf(path->name, "IMG_%04d.JPG", ++shots);
	return gp_filesystem_append(camera->fs, path->folder, path->name, context);
}

static int capture_preview(Camera *camera, CameraFile *file, GPContext *context)
{
	usleep(30000); /* a live view's frame rate */
	focus = 0;
	return gp_file_open(file, frames[previews++ % nframes]);
}

static void add_radio(CameraWidget *window, const char *name, const char **choices, const char *value)
{
	CameraWidget *widget;
	gp_widget_new(GP_WIDGET_RADIO, name, &widget);
	gp_widget_set_name(widget, name);
	for (int i = 0; choices[i]; i++)
		gp_widget_add_choice(widget, choices[i]);
	gp_widget_set_value(widget, value);
	gp_widget_append(window, widget);
}

static int get_config(Camera *camera, CameraWidget **window, GPContext *context)
{
	CameraWidget *widget;
	gp_widget_new(GP_WIDGET_WINDOW, "Camera and Driver Configuration", window);
	gp_widget_new(GP_WIDGET_TEXT, "Camera Model", &widget);
	gp_widget_set_name(widget, "cameramodel");
	gp_widget_set_value(widget, MODEL);
	gp_widget_append(*window, widget);
	add_radio(*window, "shutterspeed", speeds, shutter);
	add_radio(*window, "autoexposuremode", modes, mode);
	gp_widget_new(GP_WIDGET_TOGGLE, "Drive autofocus", &widget);
	gp_widget_set_name(widget, "autofocusdrive");
	gp_widget_set_value(widget, &focus);
	gp_widget_append(*window, widget);
	return GP_OK;
}

/* Keeps a changed widget's value. */
static void keep(CameraWidget *window, const char *name, void *value)
{
	CameraWidget *widget;
	char *text;
	if (gp_widget_get_child_by_name(window, name, &widget) == GP_OK && gp_widget_changed(widget)) {
		if (value == &focus)
			gp_widget_get_value(widget, &focus);
		else if (gp_widget_get_value(widget, &text) == GP_OK)
			snprintf(value, 16, "%s", text);
	}
}

static int set_config(Camera *camera, CameraWidget *window, GPContext *context)
{
	keep(window, "shutterspeed", shutter);
	keep(window, "autoexposuremode", mode);
	keep(window, "autofocusdrive", &focus);
	return GP_OK;
}

int camera_init(Camera *camera, GPContext *context)
{
	const char *folder = getenv("DSLR_FRAMES");
	DIR *dir = folder ? opendir(folder) : NULL;
	struct dirent *entry;
	if (!dir)
		return GP_ERROR_IO;
	for (nframes = 0; nframes < 64 && (entry = readdir(dir));)
		if (strstr(entry->d_name, ".jpg"))
			snprintf(frames[nframes++], sizeof(frames[0]), "%s/%s", folder, entry->d_name);
	closedir(dir);
	qsort(frames, nframes, sizeof(frames[0]), (int (*)(const void *, const void *)) strcmp);
	strcpy(shutter, "1/60");
	strcpy(mode, "P");
	focus = previews = shots = 0;
	camera->functions->capture = capture;
	camera->functions->capture_preview = capture_preview;
	camera->functions->get_config = get_config;
	camera->functions->set_config = set_config;
	return nframes ? gp_filesystem_set_funcs(camera->fs, &fs_funcs, NULL) : GP_ERROR_IO;
}
