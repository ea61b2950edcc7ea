/*
 * Parses the whole ImageIO input into a DICOM data set on first use, then answers frame counts,
 * sizes and frames from that data set. setInput drops the cached data set, so the next call parses
 * the new input. Native frames become rasters built here. Encapsulated frames go to the ImageIO
 * reader that is picked for the transfer syntax.
 */
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.imageio.codec.ImageReaderFactory;
import org.dcm4che3.io.DicomInputStream;

/**
 * Stand-in for dcm4che's DicomImageReader (not served by any registry reached here): reads the
 * frames of a DICOM stream. Native frames are unpacked here (gray, RGB/YBR_FULL, PALETTE COLOR);
 * encapsulated frames (frame i is fragment i+1, all fragments joined for a single frame) are decoded
 * by the ImageIO reader that {@link ImageReaderFactory} names for the transfer syntax.
 * {@link #readRaster} gives the stored values; {@link #read} also inverts MONOCHROME1 for display.
 */
public class DicomImageReader extends ImageReader implements Closeable {

    private Attributes ds;
    private String transferSyntax;

    public DicomImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        ds = null;
    }

    private Attributes dataset() throws IOException {
        if (ds == null) {
            ImageInputStream iis = (ImageInputStream) getInput();
            if (iis == null)
                throw new IllegalStateException("Input not set");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            for (int n; (n = iis.read(b)) > 0;)
                out.write(b, 0, n);
            try (DicomInputStream dis = new DicomInputStream(new ByteArrayInputStream(out.toByteArray()))) {
                ds = dis.readDataset();
                transferSyntax = dis.getTransferSyntax();
            }
        }
        return ds;
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return dataset().getInt(Tag.NumberOfFrames, 1);
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return dataset().getInt(Tag.Columns, 0);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return dataset().getInt(Tag.Rows, 0);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) {
        // dcm4che's reader reports a frame's image type here, but this stub gives an empty
        // iterator.
        return Collections.emptyIterator();
    }

    @Override
    public DicomImageReadParam getDefaultReadParam() {
        return new DicomImageReadParam();
    }

    @Override
    public DicomMetaData getStreamMetadata() throws IOException {
        return new DicomMetaData(dataset());
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public boolean canReadRaster() {
        return true;
    }

    @Override
    public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
        return dataset().getValue(Tag.PixelData) instanceof Fragments ? decodeFrame(imageIndex).getRaster()
                : nativeRaster(imageIndex);
    }

    /**
     * This stub ignores param, so no window or VOI LUT from a DicomImageReadParam is applied, as
     * dcm4che's reader would apply. It returns the stored values, only inverting MONOCHROME1.
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        Attributes attrs = dataset();
        String pmi = attrs.getString(Tag.PhotometricInterpretation, "MONOCHROME2");
        BufferedImage bi;
        if (attrs.getValue(Tag.PixelData) instanceof Fragments) {
            bi = decodeFrame(imageIndex);
        } else {
            WritableRaster raster = nativeRaster(imageIndex);
            int w = raster.getWidth();
            int h = raster.getHeight();
            if (raster.getNumBands() == 3) {
                bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                boolean ybr = "YBR_FULL".equals(pmi);
                int[] px = new int[3];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        raster.getPixel(x, y, px);
                        bi.getRaster().setPixel(x, y, ybr ? ybrFullToRgb(px) : px);
                    }
                }
            } else if ("PALETTE COLOR".equals(pmi)) {
                bi = new BufferedImage(new PaletteColorModel(attrs.getInt(Tag.BitsAllocated, 8), attrs), raster,
                        false, null);
            } else {
                bi = new BufferedImage(w, h, raster.getTransferType() == DataBuffer.TYPE_BYTE
                        ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
                bi.getRaster().setRect(raster);
            }
        }
        if ("MONOCHROME1".equals(pmi)) {
            // 표시 방향: 큰 값이 어둡게 보이도록 2^BitsStored-1 기준 반전
            int max = (1 << attrs.getInt(Tag.BitsStored, attrs.getInt(Tag.BitsAllocated, 8))) - 1;
            WritableRaster raster = bi.getRaster();
            for (int y = 0; y < bi.getHeight(); y++)
                for (int x = 0; x < bi.getWidth(); x++)
                    raster.setSample(x, y, 0, max - raster.getSample(x, y, 0));
        }
        return bi;
    }

    /** BT.601 full range YCbCr → RGB */
    private static int[] ybrFullToRgb(int[] ybr) {
        double y = ybr[0], cb = ybr[1] - 128, cr = ybr[2] - 128;
        return new int[] { clamp(y + 1.402 * cr), clamp(y - 0.344136 * cb - 0.714136 * cr), clamp(y + 1.772 * cb) };
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** The stored samples of native frame i, interleaved whatever the PlanarConfiguration. */
    private WritableRaster nativeRaster(int imageIndex) throws IOException {
        Attributes attrs = dataset();
        int w = attrs.getInt(Tag.Columns, 0);
        int h = attrs.getInt(Tag.Rows, 0);
        int spp = attrs.getInt(Tag.SamplesPerPixel, 1);
        int bytes = attrs.getInt(Tag.BitsAllocated, 8) <= 8 ? 1 : 2;
        boolean planar = attrs.getInt(Tag.PlanarConfiguration, 0) == 1;
        byte[] pixelData = attrs.getBytes(Tag.PixelData);
        if (pixelData == null)
            throw new IOException("No PixelData");
        WritableRaster raster = Raster.createInterleavedRaster(bytes == 1 ? DataBuffer.TYPE_BYTE
                : DataBuffer.TYPE_USHORT, w, h, spp, null);
        DataBuffer db = raster.getDataBuffer();
        int samples = w * h * spp;
        int frameOffset = imageIndex * samples * bytes;
        for (int s = 0; s < samples; s++) {
            int src = frameOffset + (planar ? (s % spp) * w * h + s / spp : s) * bytes;
            db.setElem(s, bytes == 1 ? pixelData[src] & 0xFF : (pixelData[src] & 0xFF) | (pixelData[src + 1] & 0xFF) << 8);
        }
        return raster;
    }

    private BufferedImage decodeFrame(int imageIndex) throws IOException {
        Fragments fragments = (Fragments) dataset().getValue(Tag.PixelData);
        byte[] data;
        if (getNumImages(false) == 1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 1; i < fragments.size(); i++)
                out.write((byte[]) fragments.get(i));
            data = out.toByteArray();
        } else {
            data = (byte[]) fragments.get(imageIndex + 1);
        }
        ImageReaderFactory.ImageReaderParam param = ImageReaderFactory.getDefault().get(transferSyntax);
        if (param == null)
            throw new IOException("Unsupported Transfer Syntax: " + transferSyntax);
        ImageReader reader = ImageReaderFactory.getImageReader(param);
        try (ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(iis);
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }

    @Override
    public void close() {
        setInput(null);
    }
}
