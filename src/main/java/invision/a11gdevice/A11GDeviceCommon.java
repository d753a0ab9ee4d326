/*
 * String key names shared by other code; the second is an Android persistent system property name.
 */
package invision.a11gdevice;

/**
 * @hide
 */
public final class A11GDeviceCommon {
    // invision a11g connected
    public static final String KEY_A11G_CONNECTED = "key_a11g_connected";

    public static final String KEY_ENTIRETY_MACHINE = "persist.debug_entiretymachine";
}
