/*
 * JNI half of invision.a11gdevice.service.A11GDeviceService: the display, backlight and camera
 * modes and the serial number, sent to the glasses as vendor control transfers on the service's
 * UsbDeviceConnection.
 */
#include <jni.h>

#define DISP_MODE_3D 0xe1
#define DISP_BL 0xe9
#define CAM_MODE 0xea
#define SN_R 0xf2
#define SN_W 0xf3
#define USB_DIR_OUT 0x40
#define USB_DIR_IN 0xc0
#define USB_TIMEOUT_MILLIS 1000

/* UsbDeviceConnection.controlTransfer(int, int, int, int, byte[], int, int) */
static jmethodID gControlTransfer;

static jint controlTransfer(JNIEnv *env, jobject connection, jint requestType, jint request,
                            jint index, jbyteArray buffer) {
    jsize length = (*env)->GetArrayLength(env, buffer);
    return (*env)->CallIntMethod(env, connection, gControlTransfer, requestType, request, 0, index,
                                 buffer, length, USB_TIMEOUT_MILLIS);
}

/* Sends one byte holding the mode; 0, or the transfer's result when it failed. */
static jint setMode(JNIEnv *env, jobject connection, jint request, jint mode) {
    jbyteArray buffer = (*env)->NewByteArray(env, 1);
    jbyte b = (jbyte) (mode & 0xff);
    (*env)->SetByteArrayRegion(env, buffer, 0, 1, &b);
    jint result = controlTransfer(env, connection, USB_DIR_OUT, request, 0x10, buffer);
    (*env)->DeleteLocalRef(env, buffer);
    return result < 0 ? result : 0;
}

JNIEXPORT jint JNICALL
Java_invision_a11gdevice_service_A11GDeviceService_nativeInit(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->FindClass(env, "android/hardware/usb/UsbDeviceConnection");
    if (cls == NULL) {
        return -1;
    }
    gControlTransfer = (*env)->GetMethodID(env, cls, "controlTransfer", "(IIII[BII)I");
    (*env)->DeleteLocalRef(env, cls);
    return gControlTransfer == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL
Java_invision_a11gdevice_service_A11GDeviceService_nativesetdispmode(JNIEnv *env, jclass clazz,
                                                                      jobject connection, jint mode) {
    return setMode(env, connection, DISP_MODE_3D, mode);
}

JNIEXPORT jint JNICALL
Java_invision_a11gdevice_service_A11GDeviceService_nativesetdispbl(JNIEnv *env, jclass clazz,
                                                                    jobject connection, jint mode) {
    return setMode(env, connection, DISP_BL, mode);
}

JNIEXPORT jint JNICALL
Java_invision_a11gdevice_service_A11GDeviceService_nativecammode(JNIEnv *env, jclass clazz,
                                                                  jobject connection, jint mode) {
    return setMode(env, connection, CAM_MODE, mode);
}

JNIEXPORT jint JNICALL
Java_invision_a11gdevice_service_A11GDeviceService_nativeGetserial(JNIEnv *env, jclass clazz,
                                                                    jobject connection, jbyteArray strs) {
    return controlTransfer(env, connection, USB_DIR_IN, SN_R, 0xf, strs);
}

JNIEXPORT jint JNICALL
Java_invision_a11gdevice_service_A11GDeviceService_nativeSetserial(JNIEnv *env, jclass clazz,
                                                                    jobject connection, jbyteArray strs) {
    return controlTransfer(env, connection, USB_DIR_OUT, SN_W, 0xf, strs);
}
