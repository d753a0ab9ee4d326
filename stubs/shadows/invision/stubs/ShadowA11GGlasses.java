/*
 * Stand-in for the A11G glasses, a device that is not rebuilt here: a Robolectric shadow of the
 * UsbDeviceConnection that the service opens on them. It is one device, reset between tests. It
 * keeps what each OUT request writes and answers each IN request from that, or from the readings
 * that the host's part sets on it; a request the service never sends fails as a stall would (-1).
 */
package invision.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowA11GGlasses extends ShadowUsbDeviceConnection {
    private static final int VENDOR_ID = 0x45E;
    private static final int PRODUCT_ID = 0x659;
    private static final int OUT = 0x40;

    /** Modes and data that the glasses take, by request code, with what each last wrote. */
    private static final Map<Integer, byte[]> written = new HashMap<>();
    /** What the glasses measure, by the request that reads it; the host's part sets it. */
    private static final Map<Integer, byte[]> readings = new HashMap<>();
    private static final StoredFile kalibr = new StoredFile();
    private static final StoredFile oc = new StoredFile();

    /** A file kept on the glasses, written in chunks and read back in chunks. */
    private static class StoredFile {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        int readPosition;

        int lengthInto(byte[] buffer, int length) {
            readPosition = 0;
            return answer(ByteBuffer.allocate(4).putInt(content.size()).array(), buffer, length);
        }

        int nextChunkInto(byte[] buffer, int length) {
            byte[] data = content.toByteArray();
            int count = Math.max(0, Math.min(length, data.length - readPosition));
            System.arraycopy(data, readPosition, buffer, 0, count);
            readPosition += count;
            return count;
        }
    }

    /** The glasses as the USB host enumerates them, with the four interfaces they have. */
    public static UsbDevice device() {
        UsbConfiguration configuration = new UsbConfiguration(1, "A11G", 0, 0);
        UsbInterface[] interfaces = new UsbInterface[4];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "A11G " + i, 0xff, 0, 0);
        }
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Invision", "A11G", "1.0", new UsbConfiguration[] {configuration}, "A11G0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public static void reset() {
        written.clear();
        readings.clear();
        kalibr.content.reset();
        oc.content.reset();
    }

    /** What the last OUT request of this code wrote, or null. */
    public static byte[] written(int request) {
        return written.get(request);
    }

    public static void setReading(int request, byte[] data) {
        readings.put(request, data);
    }

    /**
     * Android's UsbDeviceConnection sends every argument to the device and waits up to timeout
     * milliseconds, with the direction taken from bit 0x80 of requestType as the USB standard sets
     * it. This shadow ignores value, index and timeout, and treats any requestType other than
     * exactly 0x40 as a read.
     */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        if (requestType == OUT) {
            byte[] data = Arrays.copyOf(buffer, length);
            switch (request) {
                case 0xd5:
                    kalibr.content.reset();
                    break;
                case 0xb5:
                    oc.content.reset();
                    break;
                case 0xd2:
                    kalibr.content.write(data, 0, length);
                    break;
                case 0xb2:
                    oc.content.write(data, 0, length);
                    break;
                case 0xe1: case 0xe9: case 0xea: case 0x01: case 0x02: case 0xe3: case 0xed: case 202:
                case 0xd6: case 0xb6: case 0xeb: case 0xf3:
                    break;
                default:
                    return -1;
            }
            written.put(request, data);
            return length;
        }
        switch (request) {
            case 0xd3:
                return kalibr.lengthInto(buffer, length);
            case 0xb3:
                return oc.lengthInto(buffer, length);
            case 0xd4:
                return kalibr.nextChunkInto(buffer, length);
            case 0xb4:
                return oc.nextChunkInto(buffer, length);
            case 0xec:
                return answer(written.get(0xeb), buffer, length);
            case 0xf2:
                return answer(written.get(0xf3), buffer, length);
            case 0xc8: case 0xd7: case 0xe2: case 0xe6:
                return answer(readings.get(request), buffer, length);
            default:
                return -1;
        }
    }

    private static int answer(byte[] data, byte[] buffer, int length) {
        if (data == null) {
            return 0;
        }
        int count = Math.min(data.length, length);
        System.arraycopy(data, 0, buffer, 0, count);
        return count;
    }
}
