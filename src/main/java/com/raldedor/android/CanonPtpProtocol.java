/*
 * Parses binary PTP camera data and builds small property-set payloads, all as static functions
 * over byte arrays with no shared state. parseDeviceInfo walks a DeviceInfo dataset through a
 * bounds-checked Cursor into an immutable DeviceInfo. parseTransferEvents splits a buffer of
 * vendor event records into TransferEvent values. extractLiveViewJpeg finds the image block in a
 * live-view frame and hands it to extractLargestJpeg, which cuts out one JPEG. Multi-byte integers
 * are little-endian and go through readU16 and readU32, which return 0 rather than throw when out
 * of range.
 */
package com.raldedor.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure PTP/Canon Live View and DeviceInfo parsers.
 */
final class CanonPtpProtocol {
    /**
     * In parseTransferEvents, the three REQUEST_OBJECT_TRANSFER codes give events with
     * requestedTransfer true and the three OBJECT_ADDED_EX codes give events with it false.
     */
    static final int EVENT_REQUEST_OBJECT_TRANSFER = 0xC186;
    static final int EVENT_OBJECT_ADDED_EX = 0xC181;
    static final int EVENT_REQUEST_OBJECT_TRANSFER_64 = 0xC1A9;
    static final int EVENT_OBJECT_ADDED_EX_64 = 0xC1A7;
    static final int EVENT_REQUEST_OBJECT_TRANSFER_64_LFN = 0xC1B8;
    static final int EVENT_OBJECT_ADDED_EX_64_LFN = 0xC1B6;

    /**
     * Block types in a live-view frame that extractLiveViewJpeg treats as holding the image;
     * blocks of any other type are skipped.
     */
    private static final int LIVE_VIEW_JPEG_BLOCK = 0x00000001;
    private static final int LIVE_VIEW_JPEG_BLOCK_MOVIE = 0x00000009;
    private static final int LIVE_VIEW_JPEG_BLOCK_ALTERNATE = 0x0000000B;

    static final int CANON_VENDOR_EXTENSION_ID = 0x0000000B;

    private CanonPtpProtocol() {}

    static final class DeviceInfo {
        final int standardVersion;
        final long vendorExtensionId;
        final int vendorExtensionVersion;
        final String vendorDescription;
        final Set<Integer> operations;
        final Set<Integer> events;
        final Set<Integer> deviceProperties;
        final String manufacturer;
        final String model;
        final String deviceVersion;
        final String serialNumber;

        DeviceInfo(
                int standardVersion,
                long vendorExtensionId,
                int vendorExtensionVersion,
                String vendorDescription,
                Set<Integer> operations,
                Set<Integer> events,
                Set<Integer> deviceProperties,
                String manufacturer,
                String model,
                String deviceVersion,
                String serialNumber
        ) {
            this.standardVersion = standardVersion;
            this.vendorExtensionId = vendorExtensionId;
            this.vendorExtensionVersion = vendorExtensionVersion;
            this.vendorDescription = vendorDescription;
            // The sets are copied and then wrapped, so later changes to the caller's sets do not
            // reach this object and the fields reject mutation.
            this.operations = Collections.unmodifiableSet(new HashSet<>(operations));
            this.events = Collections.unmodifiableSet(new HashSet<>(events));
            this.deviceProperties = Collections.unmodifiableSet(new HashSet<>(deviceProperties));
            this.manufacturer = manufacturer;
            this.model = model;
            this.deviceVersion = deviceVersion;
            this.serialNumber = serialNumber;
        }
    }

    /**
     * One parsed event record. Handle, format and size come from fixed offsets chosen by the event
     * code, and filename is never null.
     */
    static final class TransferEvent {
        final int eventCode;
        final long handle;
        final int objectFormat;
        final long objectSize;
        final String filename;
        final boolean requestedTransfer;

        TransferEvent(
                int eventCode,
                long handle,
                int objectFormat,
                long objectSize,
                String filename,
                boolean requestedTransfer
        ) {
            this.eventCode = eventCode;
            this.handle = handle;
            this.objectFormat = objectFormat;
            this.objectSize = objectSize;
            this.filename = filename == null ? "" : filename;
            this.requestedTransfer = requestedTransfer;
        }
    }

    /**
     * Fields are read strictly in dataset order because each position depends on the lengths read
     * before it. A short or missing required field throws IOException, while the four trailing
     * strings come back as "" when the data is truncated.
     */
    static DeviceInfo parseDeviceInfo(byte[] data) throws IOException {
        Cursor cursor = new Cursor(data);
        int standardVersion = cursor.u16();
        long vendorExtensionId = cursor.u32();
        int vendorExtensionVersion = cursor.u16();
        String vendorDescription = cursor.ptpString();
        // The functional mode and the two format lists are read only to move the cursor past them.
        cursor.u16(); // functional mode
        Set<Integer> operations = cursor.u16Set();
        Set<Integer> events = cursor.u16Set();
        Set<Integer> deviceProperties = cursor.u16Set();
        cursor.u16Set(); // capture formats
        cursor.u16Set(); // playback formats
        String manufacturer = cursor.ptpStringOptional();
        String model = cursor.ptpStringOptional();
        String deviceVersion = cursor.ptpStringOptional();
        String serialNumber = cursor.ptpStringOptional();
        return new DeviceInfo(
                standardVersion,
                vendorExtensionId,
                vendorExtensionVersion,
                vendorDescription,
                operations,
                events,
                deviceProperties,
                manufacturer,
                model,
                deviceVersion,
                serialNumber
        );
    }

    /**
     * Builds 12 bytes: a u32 total length of 12, a u32 property code, then the value in the low
     * two bytes, with the last two left zero. Example: code 0x1234 with value 0x0102 gives 0C 00
     * 00 00 34 12 00 00 02 01 00 00.
     */
    static byte[] setUInt16PropertyPayload(int propertyCode, int value) {
        byte[] payload = new byte[12];
        writeU32(payload, 0, payload.length);
        writeU32(payload, 4, propertyCode);
        payload[8] = (byte) value;
        payload[9] = (byte) (value >>> 8);
        return payload;
    }

    /**
     * Same layout, with the low 32 bits of value filling the last four bytes, low byte first.
     */
    static byte[] setUInt32PropertyPayload(int propertyCode, long value) {
        byte[] payload = new byte[12];
        writeU32(payload, 0, payload.length);
        writeU32(payload, 4, propertyCode);
        writeU32(payload, 8, value);
        return payload;
    }

    /**
     * Each record starts with a u32 size and a u32 code, and the loop advances by that size. It
     * stops at a terminator record (size 8, code 0), at a size below 8 or above the int range, or
     * at a record running past the buffer, and returns what it has parsed so far. Unknown codes
     * are skipped, and known records below their minimum size are dropped without error.
     */
    static List<TransferEvent> parseTransferEvents(byte[] data) {
        // A null buffer or one under 8 bytes gives an empty immutable list.
        if (data == null || data.length < 8) return Collections.emptyList();
        List<TransferEvent> events = new ArrayList<>();
        int cursor = 0;
        while (cursor + 8 <= data.length) {
            long rawSize = readU32(data, cursor);
            int eventCode = (int) readU32(data, cursor + 4);
            if ((rawSize == 8 && eventCode == 0)
                    || rawSize < 8
                    || rawSize > Integer.MAX_VALUE) {
                break;
            }
            int size = (int) rawSize;
            int end = cursor + size;
            if (end > data.length) break;

            if (eventCode == EVENT_REQUEST_OBJECT_TRANSFER
                    || eventCode == EVENT_REQUEST_OBJECT_TRANSFER_64
                    || eventCode == EVENT_REQUEST_OBJECT_TRANSFER_64_LFN) {
                // A request record needs 29 bytes to reach the name at offset 28, or 37 for the
                // LFN variant, which yields an empty name here. The handle is at +8, the format at
                // +12 and the size at +20.
                int minimumSize = eventCode == EVENT_REQUEST_OBJECT_TRANSFER_64_LFN
                        ? 37
                        : 29;
                if (size >= minimumSize) {
                    long handle = readU32(data, cursor + 8);
                    int objectFormat = readU16(data, cursor + 12);
                    long objectSize = readU32(data, cursor + 20);
                    String filename = eventCode == EVENT_REQUEST_OBJECT_TRANSFER_64_LFN
                            ? ""
                            : readCString(data, cursor + 28, end);
                    events.add(new TransferEvent(
                            eventCode,
                            handle,
                            objectFormat,
                            objectSize,
                            filename,
                            true
                    ));
                }
            } else if (eventCode == EVENT_OBJECT_ADDED_EX
                    || eventCode == EVENT_OBJECT_ADDED_EX_64
                    || eventCode == EVENT_OBJECT_ADDED_EX_64_LFN) {
                // The name is at +44 for the 64-bit variant and at +40 otherwise. For the LFN
                // variant the offset equals the record size, so readCString returns "".
                int filenameOffset = eventCode == EVENT_OBJECT_ADDED_EX_64
                        ? 44
                        : 40;
                if (eventCode == EVENT_OBJECT_ADDED_EX_64_LFN) {
                    filenameOffset = size;
                }
                // 32 bytes are needed to read the size at +28. For example, a 32-byte record with
                // the name at +40 still produces an event, with an empty name.
                if (size >= 32) {
                    long handle = readU32(data, cursor + 8);
                    int objectFormat = readU16(data, cursor + 16);
                    long objectSize = readU32(data, cursor + 28);
                    String filename = readCString(data, cursor + filenameOffset, end);
                    events.add(new TransferEvent(
                            eventCode,
                            handle,
                            objectFormat,
                            objectSize,
                            filename,
                            false
                    ));
                }
            }
            // Skipped and dropped records are stepped over by their declared size as well.
            cursor = end;
        }
        return events;
    }

    /**
     * Walks blocks laid out as [u32 length][u32 type][payload] and returns the JPEG inside the
     * first image-type block. If no such block is found, the whole buffer is searched.
     */
    static byte[] extractLiveViewJpeg(byte[] data) throws IOException {
        if (data == null || data.length < 8) {
            throw new IOException("Dữ liệu Canon Live View quá ngắn.");
        }
        int cursor = 0;
        boolean sawBlock = false;
        while (cursor + 8 <= data.length) {
            long rawLength = readU32(data, cursor);
            long rawType = readU32(data, cursor + 4);
            if (rawLength < 8
                    || rawLength > Integer.MAX_VALUE
                    || rawLength > data.length - cursor) {
                // Only an invalid first header falls back to treating the buffer as a bare image.
                // For example, data starting FF D8 FF E0 reads as length 0xE0FFD8FF, above
                // Integer.MAX_VALUE, and is searched whole. An invalid header after a valid block
                // throws.
                if (!sawBlock) return extractLargestJpeg(data);
                throw new IOException(
                        "Khối Canon Live View có kích thước không hợp lệ tại byte " + cursor + "."
                );
            }
            sawBlock = true;
            int length = (int) rawLength;
            int type = (int) rawType;
            if (type == LIVE_VIEW_JPEG_BLOCK
                    || type == LIVE_VIEW_JPEG_BLOCK_MOVIE
                    || type == LIVE_VIEW_JPEG_BLOCK_ALTERNATE) {
                // The 8-byte header is dropped from the payload; since length is at least 8, the
                // array size is never negative.
                byte[] block = new byte[length - 8];
                System.arraycopy(data, cursor + 8, block, 0, block.length);
                return extractLargestJpeg(block);
            }
            cursor += length;
        }
        return extractLargestJpeg(data);
    }

    /**
     * Pairs each FF D8 with the next FF D9 and keeps the longest pair, ignoring any FF D8 seen
     * while a pair is open. The span from the first FF D8 to the last FF D9 then replaces it when
     * that span is longer.
     */
    static byte[] extractLargestJpeg(byte[] data) throws IOException {
        if (data == null || data.length < 4) {
            throw new IOException("Dữ liệu Canon không chứa ảnh JPEG.");
        }
        int bestStart = -1;
        int bestEnd = -1;
        int start = -1;
        for (int i = 0; i + 1 < data.length; i++) {
            int first = data[i] & 0xff;
            int second = data[i + 1] & 0xff;
            if (first == 0xff && second == 0xd8 && start < 0) start = i;
            if (first == 0xff && second == 0xd9 && start >= 0) {
                int end = i + 2;
                if (bestStart < 0 || end - start > bestEnd - bestStart) {
                    bestStart = start;
                    bestEnd = end;
                }
                start = -1;
            }
        }
        // Also consider the span from the first SOI to the last EOI when it is larger.
        int fallbackStart = findForward(data, 0xff, 0xd8);
        int fallbackEnd = findBackward(data, 0xff, 0xd9);
        if (fallbackStart >= 0 && fallbackEnd > fallbackStart
                && (bestStart < 0
                || fallbackEnd + 2 - fallbackStart > bestEnd - bestStart)) {
            bestStart = fallbackStart;
            bestEnd = fallbackEnd + 2;
        }
        // Reached when no FF D8 is followed anywhere by an FF D9.
        if (bestStart < 0 || bestEnd <= bestStart) {
            throw new IOException("Dữ liệu Canon không chứa ảnh JPEG hoàn chỉnh.");
        }
        byte[] exact = new byte[bestEnd - bestStart];
        System.arraycopy(data, bestStart, exact, 0, exact.length);
        return exact;
    }

    /**
     * The file extension decides first. A null or empty name, or one with any other extension,
     * falls back to the format codes. Example: "IMG.CR3" with format 0x3801 gives false, and ""
     * with 0x3801 gives true.
     */
    static boolean isJpegFormat(int objectFormat, String filename) {
        String lower = filename == null
                ? ""
                : filename.toLowerCase(Locale.ROOT);
        if (!lower.isEmpty()) {
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return true;
            if (lower.endsWith(".cr2")
                    || lower.endsWith(".cr3")
                    || lower.endsWith(".raw")) return false;
        }
        return objectFormat == 0x0000
                || objectFormat == 0x3801
                || objectFormat == 0x3808;
    }

    /**
     * Index of the first position where the two bytes match in order, or -1 if there is none.
     */
    private static int findForward(byte[] data, int first, int second) {
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xff) == first && (data[i + 1] & 0xff) == second) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as findForward, but scanning from the last possible pair backward.
     */
    private static int findBackward(byte[] data, int first, int second) {
        for (int i = data.length - 2; i >= 0; i--) {
            if ((data[i] & 0xff) == first && (data[i + 1] & 0xff) == second) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes UTF-8 from start up to the first NUL byte or end, then trims it. end is clamped to
     * the buffer, and a start outside [0, end) gives "".
     */
    private static String readCString(byte[] data, int start, int end) {
        if (start < 0 || start >= end || start >= data.length) return "";
        end = Math.min(end, data.length);
        int nul = start;
        while (nul < end && data[nul] != 0) nul++;
        return new String(data, start, nul - start, StandardCharsets.UTF_8).trim();
    }

    /**
     * Little-endian, so bytes 34 12 give 0x1234. A null buffer or an out-of-range offset gives 0
     * instead of throwing.
     */
    static int readU16(byte[] data, int offset) {
        if (data == null || offset < 0 || offset + 2 > data.length) return 0;
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * The bytes are masked as longs, so FF FF FF FF gives 4294967295 rather than -1.
     */
    static long readU32(byte[] data, int offset) {
        if (data == null || offset < 0 || offset + 4 > data.length) return 0;
        return (data[offset] & 0xffL)
                | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
    }

    /**
     * Writes the low 32 bits, least significant byte first. There is no bounds check, so offset +
     * 4 past the end throws ArrayIndexOutOfBoundsException.
     */
    static void writeU32(byte[] data, int offset, long value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Sequential reader starting at offset 0. Every read calls require first, so a short buffer
     * throws IOException rather than yielding the silent zeros of readU16 and readU32.
     */
    private static final class Cursor {
        private final byte[] data;
        private int offset;

        Cursor(byte[] data) throws IOException {
            if (data == null) throw new IOException("DeviceInfo Canon trống.");
            this.data = data;
        }

        int u16() throws IOException {
            require(2);
            int value = readU16(data, offset);
            offset += 2;
            return value;
        }

        long u32() throws IOException {
            require(4);
            long value = readU32(data, offset);
            offset += 4;
            return value;
        }

        /**
         * Reads a count byte, then that many 2-byte little-endian units, dropping NUL units.
         * Example: count 3 with units 'H', 'i', 0 gives "Hi".
         */
        String ptpString() throws IOException {
            require(1);
            int length = data[offset++] & 0xff;
            if (length == 0) return "";
            require(length * 2);
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < length; i++) {
                int ch = readU16(data, offset);
                offset += 2;
                if (ch != 0) value.append((char) ch);
            }
            return value.toString();
        }

        /**
         * On failure the offset jumps to the end, so every later optional string also returns "".
         */
        String ptpStringOptional() {
            try {
                return ptpString();
            } catch (IOException ignored) {
                offset = data.length;
                return "";
            }
        }

        /**
         * Reads a u32 count, then that many u16 codes. Counts over 65535 throw, and require checks
         * that the whole array fits before reading. Duplicate codes collapse in the set.
         */
        Set<Integer> u16Set() throws IOException {
            long rawCount = u32();
            if (rawCount > 0xffff) throw new IOException("Mảng DeviceInfo Canon quá lớn.");
            int count = (int) rawCount;
            require(count * 2);
            Set<Integer> values = new HashSet<>();
            for (int i = 0; i < count; i++) values.add(u16());
            return values;
        }

        /**
         * Negative sizes are rejected as well as reads past the end.
         */
        private void require(int bytes) throws IOException {
            if (bytes < 0 || offset + bytes > data.length) {
                throw new IOException("DeviceInfo Canon không đầy đủ.");
            }
        }
    }
}
