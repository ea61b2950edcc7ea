/*
 * Parses the JPEG markers up to the first scan in the constructor to fill the header values that
 * get returns. It decodes samples on request through the ImageIO JPEG reader of one named class.
 */
package org.libjpegturbo.turbojpeg;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Stand-in for TurboJPEG 3's TJDecompressor (no registry reached here serves that API): reads the
 * JPEG header itself and answers the parameters TurboJpegDecoder asks for (width, height,
 * precision, colorspace, lossless). The samples are decoded by TwelveMonkeys' JPEGImageReader,
 * which also decodes lossless JPEG.
 */
public class TJDecompressor {

    private static final String READER_CLASS = "com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader";

    private byte[] jpeg;
    private int width;
    private int height;
    private int precision;
    private int colorspace;
    private int lossless;

    public TJDecompressor() throws TJException {
    }

    public TJDecompressor(byte[] jpegImage, int imageSize) throws TJException {
        jpeg = Arrays.copyOf(jpegImage, imageSize);
        try {
            readHeader();
        } catch (IndexOutOfBoundsException e) {
            throw new TJException("Premature end of JPEG header");
        }
    }

    private void readHeader() throws TJException {
        if (u16(0) != 0xFFD8)
            throw new TJException("Not a JPEG image");
        boolean jfif = false;
        int adobeTransform = -1;
        int components = 0;
        int[] ids = new int[3];
        int pos = 2;
        while (true) {
            if ((jpeg[pos] & 0xFF) != 0xFF)
                throw new TJException("Corrupt JPEG marker at " + pos);
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                pos++; // fill byte
                continue;
            }
            int length = u16(pos + 2);
            if (marker == 0xDA || marker == 0xD9)
                break;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                precision = jpeg[pos + 4] & 0xFF;
                height = u16(pos + 5);
                width = u16(pos + 7);
                components = jpeg[pos + 9] & 0xFF;
                for (int c = 0; c < Math.min(components, 3); c++)
                    ids[c] = jpeg[pos + 10 + 3 * c] & 0xFF;
                lossless = (marker & 3) == 3 ? 1 : 0; // SOF3, SOF7, SOF11, SOF15
            } else if (marker == 0xE0 && length >= 7 && "JFIF".equals(new String(jpeg, pos + 4, 4))) {
                jfif = true;
            } else if (marker == 0xEE && length >= 12 && "Adobe".equals(new String(jpeg, pos + 4, 5))) {
                adobeTransform = jpeg[pos + 15] & 0xFF;
            }
            pos += 2 + length;
        }
        if (components == 0)
            throw new TJException("No frame header in JPEG image");
        // 색공간 추정: JFIF 는 YCbCr, Adobe transform 0 은 RGB, 없으면 component ID 'R','G','B' 만 RGB
        if (components == 1)
            colorspace = TJ.CS_GRAY;
        else if (components != 3)
            colorspace = TJ.CS_CMYK;
        else if (jfif)
            colorspace = TJ.CS_YCbCr;
        else if (adobeTransform >= 0)
            colorspace = adobeTransform == 0 ? TJ.CS_RGB : TJ.CS_YCbCr;
        else
            colorspace = ids[0] == 'R' && ids[1] == 'G' && ids[2] == 'B' ? TJ.CS_RGB : TJ.CS_YCbCr;
    }

    private int u16(int pos) {
        return (jpeg[pos] & 0xFF) << 8 | jpeg[pos + 1] & 0xFF;
    }

    public int get(int param) {
        switch (param) {
            case TJ.PARAM_JPEGWIDTH:
                return width;
            case TJ.PARAM_JPEGHEIGHT:
                return height;
            case TJ.PARAM_PRECISION:
                return precision;
            case TJ.PARAM_COLORSPACE:
                return colorspace;
            case TJ.PARAM_LOSSLESS:
                return lossless;
            default:
                return -1;
        }
    }

    /**
     * pitch is ignored and rows are packed at width samples, whereas TurboJPEG uses pitch as the
     * row stride.
     */
    public byte[] decompress8(int pitch, int pixelFormat) throws TJException {
        Raster raster = decode(pixelFormat);
        byte[] out = new byte[width * height];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) raster.getSample(i % width, i / width, 0);
        return out;
    }

    public short[] decompress12(int pitch, int pixelFormat) throws TJException {
        return decompress16(pitch, pixelFormat);
    }

    public short[] decompress16(int pitch, int pixelFormat) throws TJException {
        Raster raster = decode(pixelFormat);
        short[] out = new short[width * height];
        for (int i = 0; i < out.length; i++)
            out[i] = (short) raster.getSample(i % width, i / width, 0);
        return out;
    }

    private Raster decode(int pixelFormat) throws TJException {
        if (jpeg == null)
            throw new TJException("No JPEG image");
        // Only a grayscale image decoded to PF_GRAY works here, whereas TurboJPEG also converts to
        // its other pixel formats.
        if (pixelFormat != TJ.PF_GRAY || colorspace != TJ.CS_GRAY)
            throw new TJException("Only grayscale images decode to TJ.PF_GRAY here");
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        while (readers.hasNext()) {
            ImageReader reader = readers.next();
            if (!READER_CLASS.equals(reader.getClass().getName())) {
                reader.dispose();
                continue;
            }
            try (ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(jpeg))) {
                reader.setInput(iis);
                Raster raster = reader.read(0).getRaster();
                if (raster.getWidth() != width || raster.getHeight() != height)
                    throw new TJException("Decoded size differs from the JPEG header");
                return raster;
            } catch (IOException | RuntimeException e) {
                throw new TJException("JPEG decoding failed: " + e.getMessage());
            } finally {
                reader.dispose();
            }
        }
        throw new TJException("No JPEG reader " + READER_CLASS);
    }

    public void close() throws TJException {
        jpeg = null;
    }
}
