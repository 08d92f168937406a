/*
 * Builds little-endian PTP byte buffers with chained writer helpers that share one output stream,
 * then feeds them to CanonPtpProtocol's parsers. The tests cover device info, transfer events,
 * live view blocks, JPEG extraction and JPEG detection, including the cases where the data is
 * truncated or malformed.
 */
package com.raldedor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CanonPtpProtocolTest {
    private static final byte[] SMALL_JPEG = {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};
    private static final byte[] LARGE_JPEG = {(byte) 0xff, (byte) 0xd8, 5, 6, 7, 8, 9, (byte) 0xff, (byte) 0xd9};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Little-endian: the low byte comes first, then the high byte. ByteArrayOutputStream.write
     * keeps only the low 8 bits, so 0x1234 writes 34 12.
     */
    private CanonPtpProtocolTest u16(int value) {
        out.write(value);
        out.write(value >>> 8);
        return this;
    }

    /**
     * The low 16 bits come first, then the high 16 bits; for example, 40 writes 28 00 00 00.
     */
    private CanonPtpProtocolTest u32(long value) {
        return u16((int) value).u16((int) (value >>> 16));
    }

    /**
     * A PTP string is one count byte that includes the terminator, then UTF-16 code units, then a
     * zero unit; for example, "1.0" writes 4, then three units, then 0.
     */
    private CanonPtpProtocolTest text(String value) {
        out.write(value.length() + 1);
        for (char c : value.toCharArray()) u16(c);
        return u16(0);
    }

    /**
     * An array is a u32 count followed by one u16 per value.
     */
    private CanonPtpProtocolTest codes(int... values) {
        u32(values.length);
        for (int value : values) u16(value);
        return this;
    }

    private CanonPtpProtocolTest bytes(byte[] values) {
        out.write(values, 0, values.length);
        return this;
    }

    @Test
    public void deviceInfoReadsCodesAndOptionalStrings() throws Exception {
        // DeviceInfo fields in order: standard version, vendor extension id, vendor extension
        // version, vendor description, functional mode, then the operation, event, property,
        // capture format and image format arrays. The trailing strings are added afterwards.
        u16(100).u32(11).u16(100).text("canon.com").u16(0)
                .codes(0x1001, 0x9116, 0x9116).codes(0xC186).codes(0xD11C).codes(0x3801).codes();
        byte[] withoutStrings = out.toByteArray();
        text("Canon Inc.").text("Canon EOS R6").text("1.0");
        CanonPtpProtocol.DeviceInfo info = CanonPtpProtocol.parseDeviceInfo(out.toByteArray());
        assertEquals(11L, info.vendorExtensionId);
        assertEquals("canon.com", info.vendorDescription);
        // The duplicated 0x9116 collapses into a single entry in the set.
        assertEquals(Set.of(0x1001, 0x9116), info.operations);
        assertEquals(Set.of(0xC186), info.events);
        assertEquals("Canon Inc.", info.manufacturer);
        assertEquals("Canon EOS R6", info.model);
        // The serial number is absent after the version string and reads as empty.
        assertEquals("", info.serialNumber);

        // With every trailing string missing, the parse still succeeds with empty text, but
        // cutting one byte off the last array is an error.
        assertEquals("", CanonPtpProtocol.parseDeviceInfo(withoutStrings).model);
        assertThrows(IOException.class, () -> CanonPtpProtocol.parseDeviceInfo(
                Arrays.copyOf(withoutStrings, withoutStrings.length - 1)));
    }

    @Test
    public void transferEventsAreReadUntilTheTerminator() {
        byte[] name = "IMG_0001.JPG\0".getBytes(StandardCharsets.US_ASCII);
        // The request-transfer record is seven u32 words (28 bytes) followed by the NUL-terminated
        // name, which is why its size is 28 plus the name's length; the object size is the sixth
        // word.
        u32(28 + name.length).u32(CanonPtpProtocol.EVENT_REQUEST_OBJECT_TRANSFER)
                .u32(0x9001).u32(0x3801).u32(0).u32(123_456).u32(0).bytes(name);
        u32(12).u32(0xC189).u32(7);
        u32(40).u32(CanonPtpProtocol.EVENT_OBJECT_ADDED_EX).u32(0x9002).u32(0).u32(0xB103)
                .u32(0).u32(0).u32(654_321);
        u32(8).u32(0);
        u32(40).u32(CanonPtpProtocol.EVENT_OBJECT_ADDED_EX).u32(0x9003);
        List<CanonPtpProtocol.TransferEvent> events = CanonPtpProtocol.parseTransferEvents(out.toByteArray());
        // Two events are expected: the request-transfer record and the first added-object record.
        // The 0xC189 record yields nothing, and the added-object record that follows the zero-code
        // record is not returned.
        assertEquals(2, events.size());
        assertEquals(0x9001, events.get(0).handle);
        assertEquals(123_456, events.get(0).objectSize);
        assertEquals("IMG_0001.JPG", events.get(0).filename);
        assertTrue(events.get(0).requestedTransfer);
        assertEquals(0x9002, events.get(1).handle);
        assertEquals(0xB103, events.get(1).objectFormat);
        assertEquals(654_321, events.get(1).objectSize);
        assertFalse(events.get(1).requestedTransfer);
    }

    @Test
    public void liveViewTakesTheJpegBlock() throws Exception {
        // Blocks are size-then-type records whose size includes their 8-byte header. The 12-byte
        // type 4 block is passed over, and the 17-byte type 1 block yields the JPEG that follows
        // its 3 leading bytes.
        u32(12).u32(4).u32(0).u32(8 + 3 + SMALL_JPEG.length).u32(1).bytes(new byte[3]).bytes(SMALL_JPEG);
        assertArrayEquals(SMALL_JPEG, CanonPtpProtocol.extractLiveViewJpeg(out.toByteArray()));

        out.reset();
        u32(12).u32(4).u32(0).u32(12).u32(5).u32(0);
        // A buffer that holds no type 1 block is an error.
        assertThrows(IOException.class, () -> CanonPtpProtocol.extractLiveViewJpeg(out.toByteArray()));

        out.reset();
        u32(12).u32(4).u32(0).u32(0xFFFF).u32(1);
        // A type 1 block that declares 0xFFFF bytes with none following is an error, while the
        // next case, with an oversized size but a whole JPEG present, still returns that JPEG.
        assertThrows(IOException.class, () -> CanonPtpProtocol.extractLiveViewJpeg(out.toByteArray()));

        out.reset();
        u32(0xFFFFFF).u32(1).bytes(LARGE_JPEG);
        assertArrayEquals(LARGE_JPEG, CanonPtpProtocol.extractLiveViewJpeg(out.toByteArray()));
    }

    @Test
    public void jpegSpansFromTheFirstStartToTheLastEnd() throws Exception {
        // The data is two zeros, the small JPEG, a stray 4, then the large JPEG. The result runs
        // from the first FF D8 to the last FF D9, so it includes both images and the byte between
        // them.
        bytes(new byte[]{0, 0}).bytes(SMALL_JPEG).bytes(new byte[]{4}).bytes(LARGE_JPEG);
        byte[] data = out.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(data, 2, data.length),
                CanonPtpProtocol.extractLargestJpeg(data));
        // The large JPEG cut before its FF D9 has no end marker, so extraction fails.
        assertThrows(IOException.class, () -> CanonPtpProtocol.extractLargestJpeg(
                Arrays.copyOf(LARGE_JPEG, LARGE_JPEG.length - 2)));
    }

    @Test
    public void jpegIsToldByNameFirstThenByFormat() {
        // A .JPG name passes and a .CR3 name fails whatever the format. An empty name with format
        // 0 passes, while a null name fails even with format 0xB103.
        assertTrue(CanonPtpProtocol.isJpegFormat(0xB103, "IMG_0001.JPG"));
        assertFalse(CanonPtpProtocol.isJpegFormat(0x3801, "IMG_0001.CR3"));
        assertTrue(CanonPtpProtocol.isJpegFormat(0x0000, ""));
        assertFalse(CanonPtpProtocol.isJpegFormat(0xB103, null));
    }
}
