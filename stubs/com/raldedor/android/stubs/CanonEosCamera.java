/*
 * operate refuses any code missing from operations and acts on shared state for the rest. A shot
 * stores a generated JPEG under the next handle and appends an event record, which the event
 * request returns and then clears. Object reads look up the handle and give an invalid-handle
 * reply once it is deleted. Live-view frames are refused as not ready until a property set through
 * the data-taking operation has its 2 bit set.
 */
package com.raldedor.android.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for a Canon EOS camera on USB (PTP with Canon's EOS operations): DeviceInfo with its
 * operation list, remote and event modes, GetEvent, properties, live view, the remote release
 * stages, and the captured objects, read whole or in parts.
 */
public final class CanonEosCamera extends PtpCamera {
    private static final int[] EOS_OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1009, 0x101B,
            0x9104, 0x9107, 0x910F, 0x9110, 0x9114, 0x9115, 0x9116, 0x9117, 0x911A, 0x911D,
            0x9128, 0x9129, 0x9151, 0x9152, 0x9153};
    private static final int NOT_READY = 0xA102;

    /** The model the camera reports; an "EOS M" model takes one-press releases only. */
    public String model = "Canon EOS R6";
    /** The operations DeviceInfo lists; the camera refuses the others. */
    public final Set<Integer> operations = new TreeSet<>();

    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private final Map<Long, byte[]> objects = new HashMap<>();
    private final Map<Long, Long> properties = new HashMap<>();
    private long nextHandle = 0x90000001L;
    private int shots;
    private int frames;

    public CanonEosCamera() {
        super(1, 0x04A9, 0x32F4, "Canon Inc.", "Canon Digital Camera");
        for (int code : EOS_OPERATIONS) operations.add(code);
    }

    @Override
    boolean takesData(int code) {
        return code == 0x9110;
    }

    @Override
    Reply operate(int code, long[] parameters, byte[] data) {
        if (!operations.contains(code)) return new Reply(OPERATION_NOT_SUPPORTED, null);
        long first = parameter(parameters, 0);
        switch (code) {
            case 0x1001:
                return new Reply(OK, deviceInfo());
            case 0x9116: {
                byte[] pending = new Bytes().bytes(events.toByteArray()).u32(8).u32(0).array();
                events.reset();
                return new Reply(OK, pending);
            }
            case 0x9110:
                properties.put(Bytes.u32(data, 4), Bytes.u32(data, 8));
                return new Reply(OK, null);
            case 0x9153:
                if ((properties.getOrDefault(0xD1B0L, 0L) & 2) == 0) return new Reply(NOT_READY, null);
                byte[] frame = Pictures.frame(++frames);
                return new Reply(OK, new Bytes().u32(12).u32(4).u32(frames)
                        .u32(8 + frame.length).u32(1).bytes(frame).array());
            case 0x9128:
                if (first == 1 || first == 3) press("S1 down");
                if (first == 2 || first == 3) {
                    press("S2 down");
                    shoot();
                }
                return new Reply(OK, null);
            case 0x9129:
                if (first == 2 || first == 3) press("S2 up");
                if (first == 1 || first == 3) press("S1 up");
                return new Reply(OK, null);
            case 0x910F:
                shoot();
                return new Reply(OK, null);
            case 0x1009:
            case 0x9104: {
                byte[] object = objects.get(first);
                return object == null ? new Reply(INVALID_OBJECT_HANDLE, null) : new Reply(OK, object);
            }
            case 0x101B:
            case 0x9107: {
                byte[] object = objects.get(first);
                if (object == null) return new Reply(INVALID_OBJECT_HANDLE, null);
                int from = (int) Math.min(parameter(parameters, 1), object.length);
                int to = (int) Math.min(object.length, from + parameter(parameters, 2));
                return new Reply(OK, Arrays.copyOfRange(object, from, to));
            }
            case 0x9117:
                objects.remove(first);
                return new Reply(OK, null);
            default:
                return new Reply(OK, null);
        }
    }

    /** The new JPEG is announced as an object-transfer request, as with capture to the PC. */
    private void shoot() {
        byte[] photo = Pictures.photo(++shots);
        long handle = nextHandle++;
        objects.put(handle, photo);
        byte[] name = new Bytes().ascii(String.format("IMG_%04d.JPG", shots)).array();
        events.write(new Bytes().u32(28 + name.length).u32(0xC186).u32(handle).u16(0x3801).u16(0)
                .u32(0x00020001L).u32(photo.length).u32(0).bytes(name).array(), 0, 28 + name.length);
    }

    private byte[] deviceInfo() {
        Bytes info = new Bytes().u16(100).u32(11).u16(100).text("canon.com").u16(0);
        info.codes(operations.stream().mapToInt(Integer::intValue).toArray());
        info.codes(0xC181, 0xC186).codes(0xD11C, 0xD1B0, 0xD1B1).codes(0x3801).codes(0x3801);
        return info.text("Canon Inc.").text(model).text("1.8.0").text("083021001234").array();
    }
}
