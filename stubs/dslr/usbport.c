/* Stand-in for the DSLR's USB port: a libgphoto2 port driver whose generic entry opens "usb:BUS,DEV". */
#define _GPHOTO2_INTERNAL_CODE
#include <gphoto2/gphoto2-port-info-list.h>
#include <gphoto2/gphoto2-port-result.h>
#include <stdlib.h>

static int ok() { return GP_OK; }

GPPortType gp_port_library_type(void) { return GP_PORT_USB; }

int gp_port_library_list(GPPortInfoList *list)
{
	GPPortInfo info;
	gp_port_info_new(&info);
	gp_port_info_set_type(info, GP_PORT_USB);
	gp_port_info_set_name(info, "");
	gp_port_info_set_path(info, "^usb:");
	return gp_port_info_list_append(list, info);
}

/* libgphoto2 frees the table when the port is freed. */
void *gp_port_library_operations(void)
{
	void **operations = calloc(32, sizeof(void *)); /* GPPortOperations, entries in libgphoto2's order */
	int used[] = {0, 1, 2, 3, 7, 12, 13}; /* init, exit, open, close, update, find_device(_by_class) */
	for (unsigned i = 0; i < sizeof(used) / sizeof(used[0]); i++)
		operations[used[i]] = (void *) ok;
	return operations;
}
