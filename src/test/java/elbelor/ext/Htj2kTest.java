/*
 * Checks HTJ2K decoding through dcmload by wrapping codestream resources as encapsulated DICOM,
 * then calls OpenJphWrapper directly for its size, level and decode results and its argument
 * errors. The last test calls the wrapper's private bundled-library lookup under a faked OS and
 * architecture. Expected pixels come from JpegTest.pattern, so the codestreams must hold that
 * 16x12 pattern.
 */
package elbelor.ext;

import static elbelor.ext.DcmloadTest.rgb;
import static elbelor.ext.DcmloadTest.samples;
import static elbelor.ext.JpegTest.pattern;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.ext.htj2k.OpenJphException;
import elbelor.ext.htj2k.OpenJphWrapper;

class Htj2kTest {

    static final String HTJ2K = "1.2.840.10008.1.2.4.201";

    @TempDir
    Path dir;

    /**
     * Each frame gets its own fragment carrying the same codestream on a 16x12 image; the file
     * name joins all varying inputs so several wraps in one test don't overwrite each other.
     */
    File wrap(String ts, int bitsAllocated, int bitsStored, int spp, String pmi, int frames, String codestream)
            throws IOException {
        byte[] data = TestDicom.resource("htj2k/" + codestream);
        byte[][] fragments = new byte[frames][];
        Arrays.fill(fragments, data);
        return TestDicom.image(ts, 16, 12, bitsAllocated, bitsStored, spp, pmi, frames).fragments(fragments)
                .write(dir, ts + pmi + frames + codestream + ".dcm");
    }

    @Test
    void loadsHtj2kGrayImages() throws IOException {
        BufferedImage bi8 = dcmload.loadImgs(wrap(HTJ2K, 8, 8, 1, "MONOCHROME2", 1, "gray8.j2c")).get(0);
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, bi8.getType());
        assertArrayEquals(pattern(8), samples(bi8));

        // The three HTJ2K transfer syntaxes used here are each expected to decode; 12-bit data is
        // shifted left by four as on the native path.
        File f12 = wrap("1.2.840.10008.1.2.4.202", 16, 12, 1, "MONOCHROME2", 1, "gray12.j2c");
        assertArrayEquals(Arrays.stream(pattern(12)).map(v -> v << 4).toArray(),
                samples(dcmload.loadImgs(f12).get(0)));

        // MONOCHROME1 at 8 bits inverts against 255 with no shift, e.g. sample 39 becomes 216.
        File mono1 = wrap("1.2.840.10008.1.2.4.203", 8, 8, 1, "MONOCHROME1", 1, "gray8.j2c");
        assertArrayEquals(Arrays.stream(pattern(8)).map(v -> 255 - v).toArray(),
                samples(dcmload.loadImgs(mono1).get(0)));
    }

    @Test
    void loadsHtj2kRgbAndMultiFrameImages() throws IOException {
        // Expected colour is R = x*16, G = y*20, B = (x+y)*8, each masked to a byte; at (15, 11)
        // that is 240, 220 and 208.
        BufferedImage bi = dcmload.loadImgs(wrap(HTJ2K, 8, 8, 3, "RGB", 1, "rgb8.j2c")).get(0);
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, bi.getType());
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 16; x++)
                assertEquals((x * 16 & 0xFF) << 16 | (y * 20 & 0xFF) << 8 | ((x + y) * 8 & 0xFF), rgb(bi, x, y));

        // loadImgs(File, ts, sop, ...) 도 HTJ2K 경로로 간다
        File twoFrames = wrap(HTJ2K, 8, 8, 1, "MONOCHROME2", 2, "gray8.j2c");
        // The overload with explicit UIDs and sizes must take the HTJ2K route as well and return
        // both frames.
        List<BufferedImage> frames = dcmload.loadImgs(twoFrames, HTJ2K, "1.2.840.10008.5.1.4.1.1.7", 8, 16, 12);
        assertEquals(2, frames.size());
        assertArrayEquals(pattern(8), samples(frames.get(1)));
        // Center-frame loading returns null for HTJ2K even with a valid codestream, leaving
        // callers to load every frame.
        assertNull(dcmload.loadCenterFrame(twoFrames, 8, 16, 12));
    }

    @Test
    void openJphWrapperReadsCodestreamsAndRejectsBadInput() throws IOException {
        // isAvailable must be true, so this test needs the native library actually loaded.
        OpenJphWrapper jph = OpenJphWrapper.getInstance();
        assertTrue(jph.isAvailable());
        // The actual version is passed as the failure message so a mismatch shows what was found.
        assertTrue(jph.getVersion().matches("\\d+\\.\\d+\\.\\d+"), jph.getVersion());
        byte[] gray12 = TestDicom.resource("htj2k/gray12.j2c");
        int[] size = jph.getImageSize(gray12);
        assertEquals(16, size[0]);
        assertEquals(12, size[1]);
        assertEquals(2, jph.getDecompositionLevels(gray12));
        // Decoding with reduction 1 halves each side, 16x12 to 8x6, and 12-bit samples take two
        // bytes each: 8 * 6 * 2 = 96 bytes.
        assertEquals(8 * 6 * 2, jph.decode(gray12, 1).length);

        // An empty array and a negative level are expected to fail as IllegalArgumentException; a
        // codestream cut to 40 bytes fails in the decoder as OpenJphException.
        assertThrows(IllegalArgumentException.class, () -> jph.decode(new byte[0], 0));
        assertThrows(IllegalArgumentException.class, () -> jph.decode(gray12, -1));
        assertThrows(OpenJphException.class, () -> jph.decode(Arrays.copyOf(gray12, 40), 0));
    }

    @Test
    void bundledLibraryOnArm64LinuxIsLookedUpInTheArm64Folder() throws Exception {
        // loadBundledLibrary is private static, hence the reflection and invoke(null); the
        // exception arrives wrapped in InvocationTargetException.
        Method load = OpenJphWrapper.class.getDeclaredMethod("loadBundledLibrary");
        load.setAccessible(true);
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        // Faking os.name and os.arch makes the lookup build the aarch64 Linux path; the expected
        // message shows it maps to the arm64 folder.
        System.setProperty("os.name", "Linux");
        System.setProperty("os.arch", "aarch64");
        try {
            Throwable e = assertThrows(InvocationTargetException.class, () -> load.invoke(null)).getCause();
            assertEquals("Native library not found in resources: /native/linux/arm64/libopenjph_jni.so", e.getMessage());
        } finally {
            // System properties are JVM-wide, so they are restored in finally even when the
            // assertion fails.
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }
}
