/*
 * Copies the whole input into a little endian buffer at construction. It then finds the file meta
 * header after the preamble, or guesses the layout from the first group, and parses elements into
 * Attributes, recursing through sequences and fragments. readDataset first calls
 * readFileMetaInformation if it has not run, and the transfer syntax found there fixes explicit or
 * implicit VR for the rest.
 */
package org.dcm4che3.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;

/**
 * Stand-in for dcm4che's DicomInputStream (not served by any registry reached here): parses a
 * DICOM stream, Part 10 (128-byte preamble and "DICM") or a bare data set, in explicit or implicit
 * VR little endian, with sequences and items of defined and undefined length. Native PixelData is
 * read as byte[], encapsulated PixelData as {@link Fragments}.
 */
public class DicomInputStream implements Closeable {

    /**
     * dcm4che also offers a URI choice here, which this stub lacks.
     */
    public enum IncludeBulkData {
        NO, YES
    }

    private static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_DELIMITATION = 0xFFFEE00D;
    private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    /** VRs whose length is 4 bytes after 2 reserved bytes in explicit VR */
    private static final Set<String> LONG_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN",
            "UR", "UT", "UV");
    private static final Set<String> VRS = Set.of("AE", "AS", "AT", "CS", "DA", "DS", "DT", "FL", "FD", "IS", "LO",
            "LT", "PN", "SH", "SL", "SS", "ST", "TM", "UI", "UL", "US", "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV",
            "UC", "UN", "UR", "UT", "UV");

    private final ByteBuffer buf;
    private final boolean hasFileMetaInformation;
    private boolean explicitVR;
    private boolean fileMetaInformationRead;
    private String transferSyntax;
    private IncludeBulkData includeBulkData = IncludeBulkData.YES;

    public DicomInputStream(File file) throws IOException {
        this(Files.readAllBytes(file.toPath()));
    }

    public DicomInputStream(InputStream in) throws IOException {
        this(in.readAllBytes());
    }

    private DicomInputStream(byte[] data) throws IOException {
        buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length >= 132 && "DICM".equals(new String(data, 128, 4, StandardCharsets.ISO_8859_1))) {
            buf.position(132);
            hasFileMetaInformation = true;
        } else if (data.length >= 8 && (buf.getShort(0) == 0x0002 || buf.getShort(0) == 0x0008)) {
            // 프리앰블 없는 스트림: group 0002 는 메타 헤더, 0008 은 데이터셋 시작으로 보고 VR 방식을 추정
            hasFileMetaInformation = buf.getShort(0) == 0x0002;
            explicitVR = VRS.contains(new String(data, 4, 2, StandardCharsets.ISO_8859_1));
        } else {
            throw new IOException("Not a DICOM stream");
        }
        transferSyntax = explicitVR ? EXPLICIT_VR_LE : IMPLICIT_VR_LE;
    }

    /** @return the group 0002 elements, or null for a stream without them */
    public Attributes readFileMetaInformation() throws IOException {
        fileMetaInformationRead = true;
        if (!hasFileMetaInformation)
            return null;
        Attributes fmi = new Attributes();
        explicitVR = true;
        readElements(fmi, buf.limit(), 0x7FE00010, 0x0002);
        transferSyntax = fmi.getString(Tag.TransferSyntaxUID, EXPLICIT_VR_LE);
        // Any transfer syntax other than implicit VR little endian is read as explicit VR little
        // endian here, whereas dcm4che also handles big endian and deflated syntaxes.
        explicitVR = !IMPLICIT_VR_LE.equals(transferSyntax);
        return fmi;
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
        this.includeBulkData = includeBulkData;
    }

    public Attributes readDatasetUntilPixelData() throws IOException {
        return readDataset(Tag.PixelData);
    }

    public Attributes readDataset() throws IOException {
        return readDataset(-1);
    }

    private Attributes readDataset(int stopTag) throws IOException {
        if (!fileMetaInformationRead)
            readFileMetaInformation();
        Attributes attrs = new Attributes();
        readElements(attrs, buf.limit(), stopTag, -1);
        return attrs;
    }

    /**
     * Reads elements up to end, an item delimitation, stopTag or the first element outside group
     * (group -1: any group).
     */
    private void readElements(Attributes attrs, int end, int stopTag, int group) throws IOException {
        try {
            while (buf.position() + 8 <= end) {
                int tag = buf.getShort(buf.position()) << 16 | buf.getShort(buf.position() + 2) & 0xFFFF;
                if (tag == stopTag || group >= 0 && tag >>> 16 != group)
                    return;
                buf.position(buf.position() + 4);
                if (tag == ITEM_DELIMITATION) {
                    buf.getInt();
                    return;
                }
                String vr;
                long length;
                if (explicitVR) {
                    byte[] vrBytes = new byte[2];
                    buf.get(vrBytes);
                    vr = new String(vrBytes, StandardCharsets.ISO_8859_1);
                    if (LONG_VRS.contains(vr)) {
                        buf.getShort();
                        length = buf.getInt() & UNDEFINED_LENGTH;
                    } else {
                        length = buf.getShort() & 0xFFFF;
                    }
                } else {
                    // In implicit VR this stub knows only the listed tags and reads all others as
                    // UN, where dcm4che looks the VR up in its element dictionary.
                    vr = implicitVR(tag);
                    length = buf.getInt() & UNDEFINED_LENGTH;
                }
                Object value;
                if (tag == Tag.PixelData && length == UNDEFINED_LENGTH) {
                    value = readFragments();
                } else if ("SQ".equals(vr) || length == UNDEFINED_LENGTH) {
                    vr = "SQ";
                    value = readSequence(length);
                } else {
                    if (length > buf.remaining())
                        throw new IOException(String.format("Element (%08X) longer than the stream", tag));
                    byte[] b = new byte[(int) length];
                    buf.get(b);
                    value = b;
                }
                if (tag != Tag.PixelData || includeBulkData != IncludeBulkData.NO)
                    attrs.setValue(tag, vr, value);
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("Truncated DICOM stream", e);
        }
    }

    private List<Attributes> readSequence(long length) throws IOException {
        List<Attributes> items = new ArrayList<>();
        int end = length == UNDEFINED_LENGTH ? buf.limit() : buf.position() + (int) length;
        while (buf.position() + 8 <= end) {
            int tag = buf.getShort() << 16 | buf.getShort() & 0xFFFF;
            long itemLength = buf.getInt() & UNDEFINED_LENGTH;
            if (tag == SEQUENCE_DELIMITATION)
                break;
            if (tag != ITEM)
                throw new IOException(String.format("Expected an item, got (%08X)", tag));
            Attributes item = new Attributes();
            readElements(item, itemLength == UNDEFINED_LENGTH ? buf.limit() : buf.position() + (int) itemLength, -1,
                    -1);
            items.add(item);
        }
        return items;
    }

    private Fragments readFragments() throws IOException {
        Fragments fragments = new Fragments();
        while (true) {
            int tag = buf.getShort() << 16 | buf.getShort() & 0xFFFF;
            int length = buf.getInt();
            if (tag == SEQUENCE_DELIMITATION)
                return fragments;
            if (tag != ITEM || length < 0 || length > buf.remaining())
                throw new IOException(String.format("Bad fragment (%08X)", tag));
            byte[] b = new byte[length];
            buf.get(b);
            fragments.add(b);
        }
    }

    /** VR of the elements that the readers decode as numbers, for implicit VR streams */
    private static String implicitVR(int tag) {
        switch (tag) {
            case Tag.NumberOfFrames:
                return "IS";
            case Tag.PixelData:
                return "OW";
            case Tag.SamplesPerPixel, Tag.PlanarConfiguration, Tag.Rows, Tag.Columns, Tag.BitsAllocated,
                    Tag.BitsStored, Tag.PixelRepresentation, Tag.RedPaletteColorLookupTableDescriptor,
                    Tag.GreenPaletteColorLookupTableDescriptor, Tag.BluePaletteColorLookupTableDescriptor:
                return "US";
            default:
                return "UN";
        }
    }

    /**
     * The InputStream given to the constructor is left open, unlike dcm4che, whose close closes
     * the wrapped stream.
     */
    @Override
    public void close() {
        // 파일 전체를 생성자에서 읽었으므로 닫을 자원이 없다
    }
}
