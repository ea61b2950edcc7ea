/*
 * Builds minimal DICOM files in memory: each setter encodes a complete explicit VR little-endian
 * element and stores it by tag, so a later call for the same tag replaces the earlier one.
 * Elements sit in a TreeMap and are written in ascending tag order. write adds the 128-byte
 * preamble, the DICM marker and a TransferSyntaxUID element before the data set. Setters return
 * this for chaining; image fills in the Image Pixel attributes, and callers add PixelData natively
 * or as fragments.
 */
package elbelor.ext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.data.Tag;

/** Writes small Part 10 DICOM files (explicit VR little endian data set) for the tests. */
final class TestDicom {

    private final String transferSyntax;
    /**
     * Values are fully encoded elements (tag, VR, length, value), not raw attribute values.
     */
    private final Map<Integer, byte[]> elements = new TreeMap<>();

    TestDicom(String transferSyntax, String sopClassUID) {
        this.transferSyntax = transferSyntax;
        str(Tag.SOPClassUID, "UI", sopClassUID);
    }

    /** An image data set with the usual Image Pixel attributes. */
    static TestDicom image(String ts, int cols, int rows, int bitsAllocated, int bitsStored, int spp, String pmi,
            int frames) {
        // PixelRepresentation is always 0 (unsigned) and no PixelData is set; each caller adds its
        // own.
        TestDicom d = new TestDicom(ts, "1.2.840.10008.5.1.4.1.1.7");
        d.us(Tag.SamplesPerPixel, spp).str(Tag.PhotometricInterpretation, "CS", pmi)
                .str(Tag.NumberOfFrames, "IS", String.valueOf(frames)).us(Tag.Rows, rows).us(Tag.Columns, cols)
                .us(Tag.BitsAllocated, bitsAllocated).us(Tag.BitsStored, bitsStored).us(Tag.PixelRepresentation, 0);
        return d;
    }

    TestDicom str(int tag, String vr, String value) {
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        // DICOM values need even length: UI pads with NUL, other text with a space, so "1" becomes
        // "1 " for an IS element.
        if (b.length % 2 != 0)
            b = (value + ("UI".equals(vr) ? "\0" : " ")).getBytes(StandardCharsets.ISO_8859_1);
        return put(tag, vr, b);
    }

    TestDicom us(int tag, int... values) {
        // Each int becomes two little-endian bytes, so a descriptor of three values is six bytes.
        return put(tag, "US", le16(values));
    }

    TestDicom put(int tag, String vr, byte[] value) {
        elements.put(tag, element(tag, vr, value));
        return this;
    }

    /** Native PixelData, 16-bit samples little endian. */
    TestDicom pixels16(int... samples) {
        return put(Tag.PixelData, "OW", le16(samples));
    }

    /** Encapsulated PixelData: an empty Basic Offset Table, then one fragment per argument. */
    TestDicom fragments(byte[]... fragments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A PixelData header with tag bytes E0 7F 10 00 (group 7FE0, element 0010), VR OB, two
        // reserved bytes and undefined length 0xFFFFFFFF; it is stored directly because element
        // would write a defined length.
        out.writeBytes(new byte[] { (byte) 0xE0, 0x7F, 0x10, 0x00, 'O', 'B', 0, 0, -1, -1, -1, -1 });
        // First an empty Basic Offset Table item, then one item per fragment, odd ones padded with
        // a zero byte, and finally the sequence delimiter 0xE0DD.
        out.writeBytes(item(0xE000, new byte[0]));
        for (byte[] f : fragments)
            out.writeBytes(item(0xE000, f.length % 2 == 0 ? f : Arrays.copyOf(f, f.length + 1)));
        out.writeBytes(item(0xE0DD, new byte[0]));
        elements.put(Tag.PixelData, out.toByteArray());
        return this;
    }

    File write(Path dir, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 128 zero bytes of preamble followed by the DICM marker.
        out.writeBytes(new byte[128]);
        out.writeBytes("DICM".getBytes(StandardCharsets.ISO_8859_1));
        byte[] ts = (transferSyntax.length() % 2 == 0 ? transferSyntax : transferSyntax + "\0")
                .getBytes(StandardCharsets.ISO_8859_1);
        // The transfer syntax is the only file meta element written, with the same explicit
        // little-endian encoding as the data set.
        out.writeBytes(element(Tag.TransferSyntaxUID, "UI", ts));
        elements.values().forEach(out::writeBytes);
        Path file = dir.resolve(name);
        Files.write(file, out.toByteArray());
        return file.toFile();
    }

    /** A binary test file under src/test/resources. */
    static byte[] resource(String name) throws IOException {
        try (var in = TestDicom.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    static byte[] le16(int... samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Low byte first, keeping only the low 16 bits: 4095 becomes FF 0F.
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    private static byte[] item(int element, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Item tags are group FFFE plus the given element, each half little-endian, followed by a
        // four-byte little-endian length.
        out.writeBytes(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) element, (byte) (element >> 8) });
        out.writeBytes(new byte[] { (byte) value.length, (byte) (value.length >> 8), (byte) (value.length >> 16),
                (byte) (value.length >> 24) });
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] element(int tag, String vr, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag is split into group (high 16 bits) and element (low 16 bits), each
        // little-endian: 0x00280010 becomes 28 00 10 00.
        out.writeBytes(new byte[] { (byte) (tag >> 16), (byte) (tag >> 24), (byte) tag, (byte) (tag >> 8) });
        out.writeBytes(vr.getBytes(StandardCharsets.ISO_8859_1));
        int n = value.length;
        // O* VRs, SQ and UN take two reserved bytes and a four-byte length; every other VR takes a
        // two-byte length.
        if (vr.startsWith("O") || vr.equals("SQ") || vr.equals("UN"))
            out.writeBytes(new byte[] { 0, 0, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
        else
            out.writeBytes(new byte[] { (byte) n, (byte) (n >> 8) });
        out.writeBytes(value);
        return out.toByteArray();
    }
}
