/*
 * Drives A11GDeviceService end to end through A11GDeviceManager's binder lookup, with
 * ShadowA11GGlasses answering the USB control transfers. It covers connecting at start or after an
 * attach broadcast, releasing on detach, and the launcher following the HDMI display and power
 * state. It also covers mode and data writes checked by request code, file uploads with permission
 * checks and read-back, answers before connection, and touchpad volume control. setUp resets the
 * glasses, clears the manager singleton and registers a fresh service under "a11gdevice", so every
 * test starts disconnected. connect() then plays the system server's and USB host's steps in
 * order.
 */
package invision.a11gdevice.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static invision.stubs.ShadowA11GGlasses.written;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.InvisionIWindowManager;

import invision.a11gdevice.A11GDeviceCommon;
import invision.a11gdevice.aidl.IA11GDeviceService;
import invision.a11gdevice.manager.A11GDeviceManager;
import invision.stubs.ShadowA11GGlasses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class A11GDeviceServiceTest {
    /**
     * The package the tests expect the service to start on the HDMI display and to force-stop.
     */
    private static final String LAUNCHER = "com.invision.unitylauncher";

    private Application context;
    private A11GDeviceService service;
    private A11GDeviceManager manager;
    private final UsbDevice glasses = ShadowA11GGlasses.device();

    @Before
    public void setUp() {
        ShadowA11GGlasses.reset();
        // Without this, getInstance would return a manager still bound to the previous test's
        // service.
        ReflectionHelpers.setStaticField(A11GDeviceManager.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        service = new A11GDeviceService(context);
        ShadowServiceManager.addBinderService("a11gdevice", IA11GDeviceService.class, service);
        manager = A11GDeviceManager.getInstance();
    }

    /** The system server starts the service with the glasses plugged in; the user grants USB permission. */
    private void connect() throws Exception {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(glasses, true);
        service.start();
        context.sendBroadcast(new Intent(A11GDeviceService.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Delivers the permission broadcast queued on the main looper, along with anything it
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivityForResult removes the oldest recorded start, so each call uses up one
     * launch. The display id comes from the ActivityOptions bundle the start carried.
     */
    private int launcherStartedOnDisplay() {
        ShadowActivity.IntentForResult started =
                shadowOf(context).getNextStartedActivityForResult();
        assertEquals(LAUNCHER, started.intent.getComponent().getPackageName());
        return ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
    }

    private boolean launcherStopped() {
        // The package counts as stopped once the service has called forceStopPackage on it.
        return shadowOf(context.getSystemService(ActivityManager.class)).isPackageForceStopped(LAUNCHER);
    }

    @Test
    public void connectSetsTheGlassesUpAndStartsTheLauncherOnHdmi() throws Exception {
        // The display is added before connecting, so the launcher is expected on it at once rather
        // than after a display event.
        int hdmi = ShadowDisplayManager.addDisplay("", "HDMI-A-1");
        SystemProperties.set("persist.debug_a11gcameramode", "2");
        connect();

        // Traced against modesReachTheGlasses: 0xe1 gets 1, the code setDisplayMode writes, and
        // 0xe3 gets 0, the code setContactMode writes. 0xea gets the 2 set in the camera-mode
        // property above.
        assertArrayEquals(new byte[] {1}, written(0xe1));
        assertArrayEquals(new byte[] {0}, written(0xe3));
        assertArrayEquals(new byte[] {2}, written(0xea));
        assertEquals("true", SystemProperties.get(A11GDeviceCommon.KEY_A11G_CONNECTED));
        assertEquals(hdmi, launcherStartedOnDisplay());
        // A wake lock is expected to be held while the glasses are connected.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void glassesAttachedAfterStartAreFound() throws Exception {
        service.start();
        // The property reads "false", not empty, so start sets it even when no glasses are found.
        assertEquals("false", SystemProperties.get(A11GDeviceCommon.KEY_A11G_CONNECTED));
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(glasses, true);
        // The attach broadcast comes first, then the grant; the later -0-free setDisplayMode
        // result of 0 shows the glasses were picked up this way.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.sendBroadcast(new Intent(A11GDeviceService.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("true", SystemProperties.get(A11GDeviceCommon.KEY_A11G_CONNECTED));
        assertEquals(0, manager.setDisplayMode(1));
    }

    @Test
    public void detachReleasesTheGlasses() throws Exception {
        connect();
        // The device leaves UsbManager before the detach broadcast, as it would when unplugged.
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(glasses);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(launcherStopped());
        assertEquals("false", SystemProperties.get(A11GDeviceCommon.KEY_A11G_CONNECTED));
        // -2 is the same answer calls give before any connection.
        assertEquals(-2, manager.setDisplayMode(1));
    }

    @Test
    public void launcherFollowsTheHdmiDisplayAndThePowerState() throws Exception {
        connect();
        // With no HDMI display yet, connecting starts nothing.
        assertNullStart();
        int hdmi = ShadowDisplayManager.addDisplay("", "HDMI-A-1");
        // Runs the display-added callback; the launcher then starts on that display.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hdmi, launcherStartedOnDisplay());

        // Power off force-stops the launcher, and power on starts it again. An explicit
        // startA11GLauncher records another start even while the launcher is running.
        manager.notifyPowerState(false);
        assertTrue(launcherStopped());
        manager.notifyPowerState(true);
        assertEquals(hdmi, launcherStartedOnDisplay());
        manager.startA11GLauncher();
        assertEquals(hdmi, launcherStartedOnDisplay());

        // Once the HDMI display is gone, an explicit start launches nothing.
        ShadowDisplayManager.removeDisplay(hdmi);
        shadowOf(Looper.getMainLooper()).idle();
        manager.startA11GLauncher();
        assertNullStart();
    }

    private void assertNullStart() {
        assertNull(shadowOf(context).getNextStartedActivityForResult());
    }

    @Test
    public void modesReachTheGlasses() throws Exception {
        connect();
        // Each setter writes its value as one byte under its own request code: display 0xe1,
        // backlight 0xe9, camera 0xea, audio 0x02, panel 0x01.
        assertEquals(0, manager.setDisplayMode(2));
        assertEquals(0, manager.setBackLightMode(5));
        assertEquals(0, manager.setCameraMode(1));
        assertEquals(0, manager.setAudioMode(1));
        assertEquals(0, manager.setPanelMode(3));
        assertArrayEquals(new byte[] {2}, written(0xe1));
        assertArrayEquals(new byte[] {5}, written(0xe9));
        assertArrayEquals(new byte[] {1}, written(0xea));
        assertArrayEquals(new byte[] {1}, written(0x02));
        assertArrayEquals(new byte[] {3}, written(0x01));
    }

    @Test
    public void filesAreUploadedVerifiedAndReadBack() throws Exception {
        connect();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            content.append("line ").append(i).append('\n');
        }
        File file = File.createTempFile("kalibr", ".yaml");
        file.deleteOnExit();
        Files.write(file.toPath(), content.toString().getBytes());
        // Both uploads need MANAGE_USB; without it they throw rather than return an error code.
        assertThrows(SecurityException.class, () -> manager.writeKalibr(file.getPath()));
        assertThrows(SecurityException.class, () -> manager.writeOC(file.getPath()));
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_USB);

        assertEquals(0, manager.writeKalibr(file.getPath()));
        assertEquals(content.toString(), manager.readKalibr());
        // After each upload the service writes 0xaa under a follow-up code: 0xd6 for the
        // calibration file and 0xb6 for the other.
        assertArrayEquals(new byte[] {(byte) 0xaa}, written(0xd6));
        assertEquals(0, manager.writeOC(file.getPath()));
        assertEquals(content.toString(), manager.readOC());
        assertArrayEquals(new byte[] {(byte) 0xaa}, written(0xb6));
        // A missing file gives -2 even while connected.
        assertEquals(-2, manager.writeKalibr(file.getPath() + ".missing"));
    }

    @Test
    public void readingsAndStoredDataComeBackFromTheGlasses() throws Exception {
        connect();
        // readVersion writes each of the 16 bytes as a decimal followed by a space.
        ShadowA11GGlasses.setReading(0xc8, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        // {7, 0, 0, 0} read as 7 and {0x34, 0x12} read as 0x1234 show the readings are decoded
        // little-endian.
        ShadowA11GGlasses.setReading(0xd7, new byte[] {7, 0, 0, 0});
        ShadowA11GGlasses.setReading(0xe2, new byte[] {1});
        ShadowA11GGlasses.setReading(0xe6, new byte[] {0x34, 0x12});

        assertEquals("1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 ", manager.readVersion());
        assertEquals("7", manager.readAcc());
        assertEquals(0, manager.setContactMode(1));
        assertArrayEquals(new byte[] {1}, written(0xe3));
        assertEquals(1, manager.getContactRes());
        assertEquals(0x1234, manager.getPSData());

        // Values go out as single bytes and come back signed, so 200 reads back as 200 − 256 =
        // −56. The round trip works because the glasses echo request 0xeb on 0xec.
        assertEquals(0, manager.writeCalibrationData(Arrays.asList("1", "2", "3", "200")));
        assertEquals(0, manager.saveCalibrationData(1));
        assertArrayEquals(new byte[] {1}, written(0xed));
        assertEquals("1 2 3 -56 ", manager.readCalibrationData());

        assertEquals(0, manager.writeSN("A11G0042"));
        // Only the prefix is checked; the read may return more characters than were written.
        assertTrue(manager.readSN().startsWith("A11G0042"));
        assertEquals(0, manager.clearGFirmware());
        // 202 is written in decimal here; it is the same value as 0xca.
        assertArrayEquals(new byte[] {0}, written(202));
    }

    @Test
    public void callsBeforeTheGlassesConnectAnswerNotConnected() {
        // Permission is granted so that writeKalibr returns -2 for the missing connection instead
        // of throwing SecurityException.
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_USB);
        assertEquals(-2, manager.setDisplayMode(1));
        assertEquals(-2, manager.setBackLightMode(1));
        assertEquals(-2, manager.setCameraMode(1));
        assertEquals(-2, manager.setAudioMode(1));
        assertEquals(-2, manager.setContactMode(1));
        assertEquals(-2, manager.writeKalibr("/tmp/none"));
        // Before connecting, file, version and calibration reads give an empty string, while
        // readSN and readAcc give null. A null written(0xe1) shows nothing reached the glasses.
        assertEquals("", manager.readKalibr());
        assertEquals("", manager.readVersion());
        assertNull(manager.readSN());
        assertNull(manager.readAcc());
        assertEquals("", manager.readCalibrationData());
        assertNull(written(0xe1));
    }

    @Test
    public void managerNeedsTheRegisteredService() {
        // setUp already created a manager, so the singleton is cleared again before the lookup is
        // made to fail.
        ReflectionHelpers.setStaticField(A11GDeviceManager.class, "sInstance", null);
        ShadowServiceManager.setServiceAvailability("a11gdevice", false);
        assertThrows(IllegalStateException.class, A11GDeviceManager::getInstance);
    }

    @Test
    public void forcedDisplaySizeReachesTheWindowManager() {
        // Needs no glasses: the size goes straight to the window manager.
        manager.setForcedDisplaySize(1920, 1080);
        assertEquals(1920, InvisionIWindowManager.sForcedWidth);
        assertEquals(1080, InvisionIWindowManager.sForcedHeight);
    }

    @Test
    public void touchpadSlideRaisesAndLowersTheMusicVolume() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Trace from volume 5: the touch starts at 50, and 45 changes nothing. By 35 the volume
        // rises to 6, so a falling coordinate raises it. Action 0 ends the slide; a new one from
        // 50 to 65 lowers it back to 5.
        service.onTpCallBack(1, 50);
        service.onTpCallBack(1, 45);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.onTpCallBack(1, 35);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.onTpCallBack(0, 0);
        service.onTpCallBack(1, 50);
        service.onTpCallBack(1, 65);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
