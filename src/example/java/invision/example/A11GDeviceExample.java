/*
 * The start: does the system server's and the USB host's part under Robolectric, then calls the
 * service as an app would. Run it alone: mvn -q test -Dtest=A11GDeviceExample
 */
package invision.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import invision.a11gdevice.aidl.IA11GDeviceService;
import invision.a11gdevice.manager.A11GDeviceManager;
import invision.a11gdevice.service.A11GDeviceService;
import invision.stubs.ShadowA11GGlasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class A11GDeviceExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowA11GGlasses.reset();
        ShadowA11GGlasses.setReading(0xc8, new byte[] {1, 0, 2, 0});
        Context context = RuntimeEnvironment.getApplication();

        // The system server: create the service, register it as "a11gdevice" and start it, with the
        // glasses plugged in.
        A11GDeviceService service = new A11GDeviceService(context);
        ShadowServiceManager.addBinderService("a11gdevice", IA11GDeviceService.class, service);
        shadowOf(context.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(ShadowA11GGlasses.device(), true);
        service.start();

        // The USB host: the user grants permission; the glasses' HDMI display comes up.
        context.sendBroadcast(new Intent(A11GDeviceService.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", "HDMI Screen");
        shadowOf(Looper.getMainLooper()).idle();

        // An app.
        A11GDeviceManager manager = A11GDeviceManager.getInstance();
        System.out.println("setDisplayMode(1) = " + manager.setDisplayMode(1));
        System.out.println("setBackLightMode(3) = " + manager.setBackLightMode(3));
        System.out.println("writeSN(A11G0001) = " + manager.writeSN("A11G0001"));
        System.out.println("readSN() = " + manager.readSN().trim());
        System.out.println("writeCalibrationData(1 2 3 4) = "
                + manager.writeCalibrationData(Arrays.asList("1", "2", "3", "4")));
        System.out.println("readCalibrationData() = " + manager.readCalibrationData());
        System.out.println("readVersion() = " + manager.readVersion());
    }
}
