/*
 * Exercises dcmload against tiny DICOM files that TestDicom writes into a per-test temporary
 * directory, checking decoded samples exactly. The helpers samples and rgb read pixels back, and
 * Htj2kTest and JpegTest reuse them through static imports. gray8, gray12 and binarySeg build the
 * native fixtures. The tests cover registry setup, uncompressed grey and colour data, frame
 * selection, segmentation unpacking, dispatch by transfer syntax and SOP class, and the
 * expectation of null rather than an exception for unreadable input.
 */
package elbelor.ext;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageInputStreamSpi;

import org.dcm4che3.data.Tag;
import org.dcm4che3.imageio.codec.ImageReaderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DcmloadTest {

    /**
     * EXPLICIT is the transfer syntax of every native fixture here; SEG is the SOP class UID that
     * the dispatch test shows routes a file to the segmentation unpacker.
     */
    static final String EXPLICIT = "1.2.840.10008.1.2.1";
    static final String SEG = "1.2.840.10008.5.1.4.1.1.66.4";

    /**
     * JUnit injects a fresh directory for each test, so fixture names only need to be unique
     * within one test.
     */
    @TempDir
    Path dir;

    /**
     * Returns band 0 of the whole raster in row-major order, so a W×H image gives W*H ints; for
     * colour images only the first band comes back.
     */
    static int[] samples(BufferedImage bi) {
        return bi.getRaster().getSamples(0, 0, bi.getWidth(), bi.getHeight(), 0, (int[]) null);
    }

    /**
     * Masks off alpha so expected values are plain 0xRRGGBB; getRGB goes through the colour model,
     * so palette images are compared as RGB too.
     */
    static int rgb(BufferedImage bi, int x, int y) {
        return bi.getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * Width is pixels.length / frames with one row, so five bytes over five frames make five 1x1
     * frames, each byte one pixel.
     */
    File gray8(String name, int frames, byte... pixels) throws IOException {
        return TestDicom.image(EXPLICIT, pixels.length / frames, 1, 8, 8, 1, "MONOCHROME2", frames)
                .put(Tag.PixelData, "OB", pixels).write(dir, name);
    }

    /**
     * A 2x1 image whose two 16-bit samples are 100 and 4095 with BitsStored 12; the photometric
     * interpretation is also the file name, so both variants can coexist.
     */
    File gray12(String pmi) throws IOException {
        return TestDicom.image(EXPLICIT, 2, 1, 16, 12, 1, pmi, 1).pixels16(100, 4095).write(dir, pmi + ".dcm");
    }

    /**
     * A 3x3 bit-packed segmentation with no PhotometricInterpretation; frames only sets the
     * declared NumberOfFrames, while the loader is expected to go by the bytes actually present.
     */
    File binarySeg(int frames, byte... pixels) throws IOException {
        return new TestDicom(EXPLICIT, SEG).us(Tag.SamplesPerPixel, 1).str(Tag.NumberOfFrames, "IS", "" + frames)
                .us(Tag.Rows, 3).us(Tag.Columns, 3).us(Tag.BitsAllocated, 1).us(Tag.BitsStored, 1)
                .str(Tag.SegmentationType, "CS", "BINARY").put(Tag.PixelData, "OB", pixels).write(dir, "seg.dcm");
    }

    /**
     * initialize is expected to drop every twelvemonkeys stream SPI from the default ImageIO
     * registry and to point three JPEG transfer syntaxes at the twelvemonkeys JPEG reader; this is
     * shared state, so later tests run with it in place.
     */
    @Test
    void initializeSwapsStreamSpisAndRegistersJpegReaders() {
        dcmload.initialize();
        Iterator<ImageInputStreamSpi> spis = IIORegistry.getDefaultInstance()
                .getServiceProviders(ImageInputStreamSpi.class, true);
        while (spis.hasNext())
            assertFalse(spis.next().getClass().getName().startsWith("com.twelvemonkeys.imageio.stream."));
        for (String ts : List.of("50", "57", "70"))
            assertEquals("com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader",
                    ImageReaderFactory.getDefault().get("1.2.840.10008.1.2.4." + ts).className);
    }

    @Test
    void loadsUncompressedGrayImages() throws IOException {
        // Four bytes, one frame: a 4x1 TYPE_BYTE_GRAY image whose samples must equal the stored
        // bytes unchanged.
        BufferedImage bi8 = dcmload.loadImgs(gray8("m8.dcm", 1, (byte) 0, (byte) 10, (byte) 200, (byte) 255)).get(0);
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, bi8.getType());
        assertArrayEquals(new int[] { 0, 10, 200, 255 }, samples(bi8));

        // BitsStored 12 → 상위 비트 정렬, MONOCHROME1 은 정렬 전에 4095 기준 반전
        BufferedImage bi12 = dcmload.loadImgs(gray12("MONOCHROME2")).get(0);
        assertEquals(BufferedImage.TYPE_USHORT_GRAY, bi12.getType());
        // Worked values: 100 << 4 = 1600 and 4095 << 4 = 65520, the 12-bit samples moved to the
        // top of 16 bits.
        assertArrayEquals(new int[] { 100 << 4, 4095 << 4 }, samples(bi12));
        // MONOCHROME1 inverts first: 4095 - 100 = 3995 and 4095 - 4095 = 0, then both are shifted
        // left by four.
        assertArrayEquals(new int[] { 3995 << 4, 0 }, samples(dcmload.loadImgs(gray12("MONOCHROME1")).get(0)));
    }

    @Test
    void rawSixteenBitPathNeedsUnsignedSingleSampleMonochromeWithoutModalityLut() {
        // Each false case changes one condition from the accepted case: 8 bits allocated, three
        // samples, PixelRepresentation 1, a modality LUT present, or no photometric
        // interpretation; MONOCHROME1 itself is accepted.
        assertTrue(dcmload.mono16RawEligible(16, 1, 0, "MONOCHROME1", false));
        assertFalse(dcmload.mono16RawEligible(8, 1, 0, "MONOCHROME2", false));
        assertFalse(dcmload.mono16RawEligible(16, 3, 0, "RGB", false));
        assertFalse(dcmload.mono16RawEligible(16, 1, 1, "MONOCHROME2", false));
        assertFalse(dcmload.mono16RawEligible(16, 1, 0, "MONOCHROME2", true));
        assertFalse(dcmload.mono16RawEligible(16, 1, 0, null, false));
    }

    @Test
    void loadsUncompressedColourImages() throws IOException {
        // Interleaved 2x1 RGB: pixel 0 is (255, 0, 0) and pixel 1 is (10, 20, 30), giving
        // 0x0A141E.
        File rgbFile = TestDicom.image(EXPLICIT, 2, 1, 8, 8, 3, "RGB", 1)
                .put(Tag.PixelData, "OB", new byte[] { (byte) 255, 0, 0, 10, 20, 30 }).write(dir, "rgb.dcm");
        BufferedImage rgb = dcmload.loadImgs(rgbFile).get(0);
        assertEquals(0xFF0000, rgb(rgb, 0, 0));
        assertEquals(0x0A141E, rgb(rgb, 1, 0));

        // 16-bit LUT: red = index, green = 255 - index, blue = 128 (상위 바이트)
        int[] red = new int[256], green = new int[256], blue = new int[256];
        // Only the high byte of each 16-bit entry should reach the image, so index i must map to
        // red i, green 255 - i and blue 0x80.
        for (int i = 0; i < 256; i++) {
            red[i] = i << 8;
            green[i] = (255 - i) << 8;
            blue[i] = 0x8000;
        }
        // Descriptors (256, 0, 16) mean 256 entries, first mapped index 0, 16 bits each; the 3x1
        // image has indices 0, 1 and 200 plus one pad byte, and index 200 gives red 0xC8, green 55
        // = 0x37, blue 0x80.
        File palette = TestDicom.image(EXPLICIT, 3, 1, 8, 8, 1, "PALETTE COLOR", 1)
                .us(Tag.RedPaletteColorLookupTableDescriptor, 256, 0, 16)
                .us(Tag.GreenPaletteColorLookupTableDescriptor, 256, 0, 16)
                .us(Tag.BluePaletteColorLookupTableDescriptor, 256, 0, 16)
                .put(Tag.RedPaletteColorLookupTableData, "OW", TestDicom.le16(red))
                .put(Tag.GreenPaletteColorLookupTableData, "OW", TestDicom.le16(green))
                .put(Tag.BluePaletteColorLookupTableData, "OW", TestDicom.le16(blue))
                .put(Tag.PixelData, "OB", new byte[] { 0, 1, (byte) 200, 0 }).write(dir, "palette.dcm");
        BufferedImage pal = dcmload.loadImgs(palette).get(0);
        assertEquals(0x00FF80, rgb(pal, 0, 0));
        assertEquals(0x01FE80, rgb(pal, 1, 0));
        assertEquals(0xC83780, rgb(pal, 2, 0));
    }

    @Test
    void loadsAllFramesAndTheCenterFrame() throws IOException {
        // Five 1x1 frames holding 10, 20, 30, 40 and 50; the trailing 8, 1, 1 passed to
        // loadCenterFrame match this fixture's bits allocated, width and height.
        File multi = gray8("multi.dcm", 5, (byte) 10, (byte) 20, (byte) 30, (byte) 40, (byte) 50);
        List<BufferedImage> frames = dcmload.loadImgs(multi);
        assertEquals(5, frames.size());
        for (int i = 0; i < 5; i++)
            assertEquals(10 * (i + 1), samples(frames.get(i))[0]);
        // The middle of five frames is index 2, so the single sample must be 30.
        assertEquals(30, samples(dcmload.loadCenterFrame(multi, 8, 1, 1))[0]);

        // HTJ2K / JPEG Lossless 는 호출부가 전체 로드로 폴백하도록 null
        for (String ts : List.of("1.2.840.10008.1.2.4.201", "1.2.840.10008.1.2.4.70"))
            assertNull(dcmload.loadCenterFrame(TestDicom.image(ts, 1, 1, 8, 8, 1, "MONOCHROME2", 1)
                    .fragments(new byte[] { 1, 2 }).write(dir, ts + ".dcm"), 8, 1, 1));
    }

    @Test
    void loadsSegmentations() throws IOException {
        // BINARY: 3x3 = 2 bytes a frame, LSB first; 3 frames declared but 3 bytes → 2 frames, tail black
        List<BufferedImage> binary = dcmload.loadImgs(binarySeg(3, (byte) 0b101, (byte) 1, (byte) 0xFF));
        assertEquals(2, binary.size());
        assertArrayEquals(new int[] { 255, 0, 255, 0, 0, 0, 0, 0, 255 }, samples(binary.get(0)));
        assertArrayEquals(new int[] { 255, 255, 255, 255, 255, 255, 255, 255, 0 }, samples(binary.get(1)));

        // A FRACTIONAL segmentation with 8-bit values must keep them as stored (0 and 128), even
        // without SamplesPerPixel or NumberOfFrames in the file.
        File fractional = new TestDicom(EXPLICIT, SEG).us(Tag.Rows, 1).us(Tag.Columns, 2).us(Tag.BitsAllocated, 8)
                .str(Tag.SegmentationType, "CS", "FRACTIONAL").put(Tag.PixelData, "OB", new byte[] { 0, (byte) 128 })
                .write(dir, "fractional.dcm");
        assertArrayEquals(new int[] { 0, 128 }, samples(dcmload.loadSegImgs(fractional).get(0)));
    }

    @Test
    void dispatchesByTransferSyntaxAndSopClass() throws IOException {
        // A 2x1 grey file with bytes 3 and 0, reused with different arguments to show that the
        // arguments, not the file, choose the path.
        File f = gray8("d.dcm", 1, (byte) 3, (byte) 0);
        String ct = "1.2.840.10008.5.1.4.1.1.2";
        // With the CT SOP class the native path returns the stored bytes.
        assertArrayEquals(new int[] { 3, 0 }, samples(dcmload.loadImgs(f, EXPLICIT, ct, 8, 2, 1).get(0)));
        // The SOP class argument alone sends the file to the SEG unpacker: byte 3 → pixels 0 and 1 set
        assertArrayEquals(new int[] { 255, 255 }, samples(dcmload.loadImgs(f, EXPLICIT, SEG, 8, 2, 1).get(0)));
        // HTJ2K / JPEG Lossless arguments reread the file's own transfer syntax
        assertArrayEquals(new int[] { 3, 0 },
                samples(dcmload.loadImgs(f, "1.2.840.10008.1.2.4.201", ct, 8, 2, 1).get(0)));
        // The overload without UIDs must give the same 12-bit result as loading by file alone.
        assertArrayEquals(new int[] { 100 << 4, 4095 << 4 },
                samples(dcmload.loadImgs(gray12("MONOCHROME2"), 16, 2, 1).get(0)));
    }

    @Test
    void returnsNullForMissingOrNonDicomFiles() throws IOException {
        // missing is never created and the text file has no DICOM preamble; every entry point is
        // expected to return null for them, as it is for a null File.
        File missing = dir.resolve("missing.dcm").toFile();
        File text = Files.writeString(dir.resolve("notes.txt"), "hello, this is not DICOM at all").toFile();
        assertNull(dcmload.loadImgs(null));
        assertNull(dcmload.loadImgs(missing));
        assertNull(dcmload.loadImgs(text));
        assertNull(dcmload.loadImgs(missing, EXPLICIT, SEG, 8, 1, 1));
        assertNull(dcmload.loadSegImgs(missing));
        assertNull(dcmload.loadCenterFrame(missing, 8, 1, 1));
    }
}
