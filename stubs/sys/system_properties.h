/*
 * Stand-in for the device's <sys/system_properties.h>, for building libhelper.so on a host that has
 * no Android property service. See stubs/system_properties.c.
 */
#ifndef STUB_SYS_SYSTEM_PROPERTIES_H
#define STUB_SYS_SYSTEM_PROPERTIES_H

#define PROP_VALUE_MAX 92

/* Copies the value of property name into value (at most PROP_VALUE_MAX bytes, "" when unset) and
 * returns its length. */
int __system_property_get(const char *name, char *value);

#endif
