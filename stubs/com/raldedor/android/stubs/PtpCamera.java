/*
 * Plays the device side of PTP over USB bulk transfers. receive() gathers host bytes and splits
 * them into containers. It holds a command that takesData() marks until a data container with the
 * same transaction arrives. answer() then queues an optional data container and a response
 * container, which send() hands out piece by piece. Session state is kept here, and subclasses
 * answer the rest through operate().
 */
package com.raldedor.android.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the USB camera stand-ins: a PTP device on one still-image interface (bulk IN, bulk
 * OUT, interrupt IN). It reads the command and data containers that the host sends and queues
 * its data and response containers, echoing each transaction id, for the host's bulk IN reads.
 */
public abstract class PtpCamera {
    static final int OK = 0x2001;
    static final int SESSION_NOT_OPEN = 0x2003;
    static final int OPERATION_NOT_SUPPORTED = 0x2005;
    static final int INVALID_OBJECT_HANDLE = 0x2009;
    static final int SESSION_ALREADY_OPEN = 0x201E;

    /** When set, the camera prints what its buttons do. */
    public static volatile boolean print;

    public final UsbDevice device;
    /** What the camera's shutter button saw: "S1 down", "S2 up", … */
    public final List<String> buttons = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    private int outboundOffset;
    private long[] waitingCommand;
    private boolean sessionOpen;

    PtpCamera(int number, int vendorId, int productId, String manufacturer, String product) {
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        ptp.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0xC0, 50);
        configuration.setInterfaces(new Parcelable[]{ptp});
        device = new UsbDevice.Builder("/dev/bus/usb/001/00" + number, vendorId, productId, 0, 0, 0,
                manufacturer, product, "1.00", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Answers one operation; data is what the host sent in its data phase, or null. */
    abstract Reply operate(int code, long[] parameters, byte[] data);

    /** Operations whose host sends a data phase after the command. */
    abstract boolean takesData(int code);

    void press(String button) {
        buttons.add(button);
        if (print) System.out.println("[" + device.getProductName() + "] " + button);
    }

    synchronized void receive(byte[] buffer, int offset, int length) {
        inbound.write(buffer, offset, length);
        byte[] bytes = inbound.toByteArray();
        int position = 0;
        while (bytes.length - position >= 12) {
            int size = (int) Bytes.u32(bytes, position);
            if (size < 12 || bytes.length - position < size) break;
            int type = Bytes.u16(bytes, position + 4);
            int code = Bytes.u16(bytes, position + 6);
            long transaction = Bytes.u32(bytes, position + 8);
            byte[] payload = Arrays.copyOfRange(bytes, position + 12, position + size);
            position += size;
            if (type == 1) {
                long[] command = new long[2 + payload.length / 4];
                command[0] = code;
                command[1] = transaction;
                for (int i = 2; i < command.length; i++) command[i] = Bytes.u32(payload, (i - 2) * 4);
                if (takesData(code)) waitingCommand = command;
                else answer(command, null);
            } else if (type == 2 && waitingCommand != null && waitingCommand[1] == transaction) {
                long[] command = waitingCommand;
                waitingCommand = null;
                answer(command, payload);
            }
        }
        inbound.reset();
        inbound.write(bytes, position, bytes.length - position);
    }

    /** A bulk IN read: at most the rest of one container; -1 (timed out) when nothing waits. */
    synchronized int send(byte[] buffer, int offset, int length) {
        byte[] head = outbound.peek();
        if (head == null) return -1;
        int count = Math.min(length, head.length - outboundOffset);
        System.arraycopy(head, outboundOffset, buffer, offset, count);
        outboundOffset += count;
        if (outboundOffset == head.length) {
            outbound.poll();
            outboundOffset = 0;
        }
        return count;
    }

    private void answer(long[] command, byte[] data) {
        int code = (int) command[0];
        long[] parameters = Arrays.copyOfRange(command, 2, command.length);
        Reply reply;
        if (code == 0x1002) {
            reply = new Reply(sessionOpen ? SESSION_ALREADY_OPEN : OK, null);
            sessionOpen = true;
        } else if (code == 0x1003) {
            reply = new Reply(sessionOpen ? OK : SESSION_NOT_OPEN, null);
            sessionOpen = false;
        } else if (!sessionOpen && code != 0x1001) {
            reply = new Reply(SESSION_NOT_OPEN, null);
        } else {
            reply = operate(code, parameters, data);
        }
        if (reply.data != null) outbound.add(container(2, code, command[1], reply.data));
        outbound.add(container(3, reply.code, command[1], new byte[0]));
    }

    private static byte[] container(int type, int code, long transaction, byte[] payload) {
        return new Bytes().u32(12 + payload.length).u16(type).u16(code).u32(transaction)
                .bytes(payload).array();
    }

    static long parameter(long[] parameters, int index) {
        return index < parameters.length ? parameters[index] : 0;
    }

    static final class Reply {
        final int code;
        final byte[] data;

        Reply(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }

    /** Little-endian PTP data. */
    static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u16(int value) {
            out.write(value);
            out.write(value >>> 8);
            return this;
        }

        Bytes u32(long value) {
            return u16((int) value).u16((int) (value >>> 16));
        }

        Bytes bytes(byte[] value) {
            out.write(value, 0, value.length);
            return this;
        }

        /** A PTP string: a count of UTF-16 units, NUL included, then the units. */
        Bytes text(String value) {
            if (value.isEmpty()) return bytes(new byte[]{0});
            // No length limit is applied here. PTP caps a string at 255 units including the NUL,
            // and out.write keeps only the low eight bits of a longer count.
            out.write(value.length() + 1);
            for (char unit : value.toCharArray()) u16(unit);
            return u16(0);
        }

        Bytes codes(int... values) {
            u32(values.length);
            for (int value : values) u16(value);
            return this;
        }

        Bytes ascii(String value) {
            return bytes((value + "\0").getBytes(StandardCharsets.US_ASCII));
        }

        byte[] array() {
            return out.toByteArray();
        }

        static int u16(byte[] data, int offset) {
            return offset + 2 > data.length ? 0 : (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
        }

        static long u32(byte[] data, int offset) {
            return offset + 4 > data.length ? 0 : (u16(data, offset) | ((long) u16(data, offset + 2) << 16));
        }
    }
}
