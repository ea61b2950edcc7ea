/*
 * Tests the JPEG family: baseline grey and colour encoded on the fly by ImageIO, JPEG 2000, and
 * lossless JPEG through TurboJpegDecoder, including the fallback to a full reread when it fails.
 * The native colour decoder JpegLosslessDecoder is tested with the dcmload colour lossless path.
 * Fixtures are single-frame 16x12 files built by wrap, and dcmload.initialize runs once before all
 * tests. pattern defines the expected values that the resource images and Htj2kTest share.
 */
package elbelor.ext;

import static elbelor.ext.DcmloadTest.rgb;
import static elbelor.ext.DcmloadTest.samples;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.ext.turbojpeg.JpegLosslessDecoder;
import elbelor.ext.turbojpeg.TurboJpegDecoder;

class JpegTest {

    static final String LOSSLESS_SV1 = "1.2.840.10008.1.2.4.70";

    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        // Runs before any load so that the JPEG entries of ImageReaderFactory exist for these
        // transfer syntaxes.
        dcmload.initialize();
    }

    /** 16x12 test pattern of src/test/resources (jpegls/gray*.jpg, htj2k/gray*.j2c) */
    static int[] pattern(int bits) {
        int[] v = new int[16 * 12];
        for (int i = 0; i < v.length; i++) {
            int x = i % 16, y = i / 16;
            v[i] = bits == 8 ? (x * 16 + y * 5) & 0xFF
                    : bits == 12 ? (x * 256 + y * 11) & 0xFFF : (x * 4096 + y * 97) & 0xFFFF;
        }
        return v;
    }

    File wrap(String ts, int bitsAllocated, int bitsStored, int spp, String pmi, byte[]... fragments)
            throws IOException {
        // Naming by the count of files already in the directory gives each call within a test a
        // new file; several fragments all belong to the one frame.
        return TestDicom.image(ts, 16, 12, bitsAllocated, bitsStored, spp, pmi, 1).fragments(fragments)
                .write(dir, "f" + dir.toFile().list().length + ".dcm");
    }

    static byte[] encode(BufferedImage bi, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format, so the assert makes a
        // missing jpeg2000 writer fail here rather than later.
        assertTrue(ImageIO.write(bi, format, out));
        return out.toByteArray();
    }

    @Test
    void loadsJpegBaselineGrayAndRgb() throws IOException {
        // Flat images keep lossy JPEG error small; the tolerances of 2 and 3 below allow for it.
        BufferedImage gray = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY);
        BufferedImage colour = new BufferedImage(16, 12, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 16; x++) {
                gray.getRaster().setSample(x, y, 0, 100);
                colour.setRGB(x, y, 0xC83C1E);
            }
        String baseline = "1.2.840.10008.1.2.4.50";
        BufferedImage g = dcmload.loadImgs(wrap(baseline, 8, 8, 1, "MONOCHROME2", encode(gray, "jpeg"))).get(0);
        // Index 40 is x 8, y 2 in a 16-wide image.
        assertEquals(100, samples(g)[40], 2);
        // The ImageIO JPEG writer's output is declared as YBR_FULL_422, and the loader must still
        // return TYPE_3BYTE_BGR close to 0xC83C1E.
        BufferedImage c = dcmload.loadImgs(wrap(baseline, 8, 8, 3, "YBR_FULL_422", encode(colour, "jpeg"))).get(0);
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, c.getType());
        int rgb = rgb(c, 5, 5);
        assertEquals(0xC8, rgb >> 16, 3);
        assertEquals(0x3C, rgb >> 8 & 0xFF, 3);
        assertEquals(0x1E, rgb & 0xFF, 3);
    }

    @Test
    void loadsJpeg2000() throws IOException {
        BufferedImage gray = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setSamples(0, 0, 16, 12, 0, pattern(8));
        File f = wrap("1.2.840.10008.1.2.4.90", 8, 8, 1, "MONOCHROME2", encode(gray, "jpeg2000"));
        // Exact equality means the JPEG 2000 round trip must be lossless.
        assertArrayEquals(pattern(8), samples(dcmload.loadImgs(f).get(0)));
    }

    @Test
    void loadsGrayJpegLosslessThroughTurboJpeg() throws IOException {
        assertTrue(TurboJpegDecoder.getInstance().isAvailable());
        File f8 = wrap("1.2.840.10008.1.2.4.57", 8, 8, 1, "MONOCHROME2", TestDicom.resource("jpegls/gray8.jpg"));
        assertArrayEquals(pattern(8), samples(dcmload.loadImgs(f8).get(0)));

        // MONOCHROME1: 4095 기준 반전 후 4비트 시프트
        File f12 = wrap(LOSSLESS_SV1, 16, 12, 1, "MONOCHROME1", TestDicom.resource("jpegls/gray12.jpg"));
        BufferedImage bi = dcmload.loadImgs(f12).get(0);
        assertEquals(BufferedImage.TYPE_USHORT_GRAY, bi.getType());
        assertArrayEquals(Arrays.stream(pattern(12)).map(v -> (4095 - v) << 4).toArray(), samples(bi));
    }

    @Test
    void fallsBackToDicomImageReaderWhenTurboJpegFails() throws IOException {
        // 한 프레임이 두 fragment 로 나뉘면 두 번째 fragment 에 SOI 가 없어 TurboJPEG 이 null → 전체 재디코딩
        byte[] jpeg = TestDicom.resource("jpegls/gray8.jpg");
        // & ~1 rounds the split down to even, e.g. 301 to 150, so fragments does not pad the first
        // half and the halves join back to the exact stream.
        int half = jpeg.length / 2 & ~1;
        List<BufferedImage> images = dcmload.loadImgs(wrap(LOSSLESS_SV1, 8, 8, 1, "MONOCHROME2",
                Arrays.copyOf(jpeg, half), Arrays.copyOfRange(jpeg, half, jpeg.length)));
        // After the fallback there must still be exactly one frame, decoded in full.
        assertEquals(1, images.size());
        assertArrayEquals(pattern(8), samples(images.get(0)));
    }

    @Test
    void turboJpegDecoderDecodesByHeaderAndRejectsBadData() throws IOException {
        TurboJpegDecoder decoder = TurboJpegDecoder.getInstance();
        // 헤더 크기(16x12)가 전달된 크기(4x4)보다 우선
        BufferedImage bi8 = decoder.decodeLossless(TestDicom.resource("jpegls/gray8.jpg"), 4, 4, 8, 8, 1,
                "MONOCHROME2");
        assertEquals(16, bi8.getWidth());
        assertArrayEquals(pattern(8), samples(bi8));
        BufferedImage bi16 = decoder.decodeLossless(TestDicom.resource("jpegls/gray16.jpg"), 16, 12, 16, 16, 1,
                "MONOCHROME2");
        assertArrayEquals(pattern(16), samples(bi16));

        // A null array, a lone 0xFF byte and bytes with no JPEG markers must each give null rather
        // than throw.
        assertNull(decoder.decodeLossless(null, 16, 12, 8, 8, 1, "MONOCHROME2"));
        assertNull(decoder.decodeLossless(new byte[] { (byte) 0xFF }, 16, 12, 8, 8, 1, "MONOCHROME2"));
        assertNull(decoder.decodeLossless(new byte[] { 1, 2, 3, 4 }, 16, 12, 8, 8, 1, "MONOCHROME2"));
    }

    /** rgb8.jpg / ycc8.jpg 의 저장 값: R = x*16, G = y*20, B = (x+y)*8 */
    static void assertColourPattern(BufferedImage bi) {
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, bi.getType());
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 16; x++)
                assertEquals((x * 16 & 0xFF) << 16 | (y * 20 & 0xFF) << 8 | ((x + y) * 8 & 0xFF), rgb(bi, x, y));
    }

    @Test
    void loadsColourJpegLosslessThroughNativeDecoder() throws IOException {
        // The colour lossless path depends on this second native decoder being loaded.
        assertTrue(JpegLosslessDecoder.getInstance().isAvailable());
        File f = wrap(LOSSLESS_SV1, 8, 8, 3, "RGB", TestDicom.resource("jpegls/rgb8.jpg"));
        assertColourPattern(dcmload.loadImgs(f).get(0));
    }

    @Test
    void jpegLosslessDecoderConvertsByColourSpaceAndRejectsBadData() throws IOException {
        JpegLosslessDecoder decoder = JpegLosslessDecoder.getInstance();
        byte[] rgb8 = TestDicom.resource("jpegls/rgb8.jpg");
        byte[] ycc8 = TestDicom.resource("jpegls/ycc8.jpg");
        assertColourPattern(decoder.decodeLossless(rgb8, "RGB"));
        // YCbCr 로 코딩됐어도 PI=RGB 이면 값 그대로, 그 외에는 BT.601 변환
        assertColourPattern(decoder.decodeLossless(ycc8, "RGB"));
        // (8,6): Y=128, Cb=120, Cr=112 → R 106, G 142, B 114
        assertEquals(106 << 16 | 142 << 8 | 114, rgb(decoder.decodeLossless(ycc8, "YBR_FULL"), 8, 6));

        // A single-component stream and a stream cut in half are both expected to give null from
        // the colour decoder.
        assertNull(decoder.decodeLossless(null, "RGB"));
        assertNull(decoder.decodeLossless(new byte[] { (byte) 0xFF }, "RGB"));
        assertNull(decoder.decodeLossless(TestDicom.resource("jpegls/gray8.jpg"), "MONOCHROME2"));
        assertNull(decoder.decodeLossless(Arrays.copyOf(rgb8, rgb8.length / 2), "RGB"));
    }
}
