/*
 * Stand-in for the device's property service on a host that has none: __system_property_get reads
 * "name=value" lines from the file that the environment variable SYSTEM_PROPERTIES_FILE names.
 * A property that the file lacks, or a missing file or variable, reads as "".
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/system_properties.h>

int __system_property_get(const char *name, char *value) {
    const char *path = getenv("SYSTEM_PROPERTIES_FILE");
    FILE *file = path ? fopen(path, "r") : NULL;
    char line[256];
    size_t name_len = strlen(name);

    value[0] = '\0';
    if (!file) return 0;
    while (fgets(line, sizeof line, file)) {
        if (strncmp(line, name, name_len) == 0 && line[name_len] == '=') {
            const char *start = line + name_len + 1;
            size_t len = strcspn(start, "\r\n");
            if (len >= PROP_VALUE_MAX) len = PROP_VALUE_MAX - 1;
            memcpy(value, start, len);
            value[len] = '\0';
            break;
        }
    }
    fclose(file);
    return (int) strlen(value);
}
