/*
 * Answers Sony's operations through operate(). Each S2 press renders a new photo at the single
 * capture handle, replacing the previous one. Each live view read renders a fresh frame behind a
 * header of four 32-bit values.
 */
package com.raldedor.android.stubs;

/**
 * Stand-in for a Sony camera on USB in PC Remote mode (PTP with Sony's SDIO operations): the
 * three-phase SDIO_Connect, the extension info with its control codes, S1/S2 through
 * ControlDevice, and the live view and capture objects at their fixed handles.
 */
public final class SonyCamera extends PtpCamera {
    private static final long CAPTURE_HANDLE = 0xFFFFC001L;
    private static final long LIVE_VIEW_HANDLE = 0xFFFFC002L;

    /** When set, S2 takes no picture, as when focus never locks. */
    public boolean dropCaptures;

    private byte[] capture;
    private byte[] captureInfo;
    private int shots;
    private int frames;

    public SonyCamera() {
        super(2, 0x054C, 0x0D9F, "Sony", "ILCE-7M4");
    }

    @Override
    boolean takesData(int code) {
        return code == 0x9207;
    }

    @Override
    Reply operate(int code, long[] parameters, byte[] data) {
        long first = parameter(parameters, 0);
        switch (code) {
            case 0x9201:
                return new Reply(OK, null);
            case 0x9202:
                return new Reply(OK, new Bytes().u16(300).codes(0xD2C1, 0xD2C2)
                        .codes(0xD2C1, 0xD2C2, 0xD2C7, 0xD2E6).array());
            case 0x9207: {
                boolean down = Bytes.u16(data, 0) == 2;
                if (first == 0xD2C1) press(down ? "S1 down" : "S1 up");
                if (first == 0xD2C2) {
                    press(down ? "S2 down" : "S2 up");
                    if (down && !dropCaptures) shoot();
                }
                return new Reply(OK, null);
            }
            case 0x1008:
                if (first == LIVE_VIEW_HANDLE) return new Reply(OK, objectInfo(0x3801, 0, "LIVEVIEW"));
                if (first == CAPTURE_HANDLE && capture != null) return new Reply(OK, captureInfo);
                return new Reply(INVALID_OBJECT_HANDLE, null);
            case 0x1009:
                if (first == LIVE_VIEW_HANDLE) {
                    byte[] frame = Pictures.frame(++frames);
                    return new Reply(OK, new Bytes().u32(16).u32(frame.length).u32(0).u32(0)
                            .bytes(frame).array());
                }
                if (first == CAPTURE_HANDLE && capture != null) return new Reply(OK, capture);
                return new Reply(INVALID_OBJECT_HANDLE, null);
            default:
                return new Reply(OPERATION_NOT_SUPPORTED, null);
        }
    }

    private void shoot() {
        capture = Pictures.photo(1000 + ++shots);
        captureInfo = objectInfo(0x3801, capture.length, String.format("DSC%05d.JPG", shots));
    }

    private static byte[] objectInfo(int format, int size, String name) {
        return new Bytes().u32(0x00010001L).u16(format).u16(0).u32(size).u16(0).u32(0)
                .u32(0).u32(0).u32(1200).u32(800).u32(24).u32(0).u16(0).u32(0).u32(0)
                .text(name).text("20261217T101500").text("").text("").array();
    }
}
