#include <jni.h>
#include <sys/system_properties.h>
#include <sys/sysinfo.h>

/* Natives of DeviceInfoActivity's companion object. */

JNIEXPORT jstring JNICALL
Java_com_beldetor_companion_DeviceInfoActivity_getprop_1native(JNIEnv *env, jclass cls, jstring key) {
    char value[PROP_VALUE_MAX] = "";
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    /* An unset property leaves value empty. */
    __system_property_get(name, value);
    (*env)->ReleaseStringUTFChars(env, key, name);
    return (*env)->NewStringUTF(env, value);
}

/* Total RAM in kB. */
JNIEXPORT jint JNICALL
Java_com_beldetor_companion_DeviceInfoActivity_raminfo_1total(JNIEnv *env, jclass cls) {
    struct sysinfo info;
    if (sysinfo(&info) != 0) return 0;
    return (jint) ((unsigned long long) info.totalram * info.mem_unit / 1024);
}

/* Free RAM in kB. */
JNIEXPORT jint JNICALL
Java_com_beldetor_companion_DeviceInfoActivity_raminfo_1free(JNIEnv *env, jclass cls) {
    struct sysinfo info;
    if (sysinfo(&info) != 0) return 0;
    return (jint) ((unsigned long long) info.freeram * info.mem_unit / 1024);
}
