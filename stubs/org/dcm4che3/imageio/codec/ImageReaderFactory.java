package org.dcm4che3.imageio.codec;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

/**
 * Stand-in for dcm4che's ImageReaderFactory (not served by any registry reached here): which
 * ImageIO reader decodes the frames of each compressed transfer syntax. The default factory maps
 * JPEG 2000 to the JPEG 2000 ImageIO reader; dcmload adds the JPEG entries.
 */
public class ImageReaderFactory {

    public static class ImageReaderParam {
        public final String formatName;
        public final String className;
        public final String patchJPEGLS;

        public ImageReaderParam(String formatName, String className, String patchJPEGLS) {
            this.formatName = formatName;
            this.className = className;
            this.patchJPEGLS = patchJPEGLS;
        }
    }

    private static final ImageReaderFactory DEFAULT = new ImageReaderFactory();

    static {
        ImageReaderParam jpeg2000 = new ImageReaderParam("jpeg2000",
                "com.github.jaiimageio.jpeg2000.impl.J2KImageReader", null);
        DEFAULT.put("1.2.840.10008.1.2.4.90", jpeg2000); // JPEG 2000 (Lossless Only)
        DEFAULT.put("1.2.840.10008.1.2.4.91", jpeg2000); // JPEG 2000
    }

    private final Map<String, ImageReaderParam> map = new ConcurrentHashMap<>();

    public static ImageReaderFactory getDefault() {
        return DEFAULT;
    }

    public ImageReaderParam put(String tsuid, ImageReaderParam param) {
        return map.put(tsuid, param);
    }

    public ImageReaderParam get(String tsuid) {
        return map.get(tsuid);
    }

    /** A new reader of the registered ImageIO plug-in whose class the param names. */
    public static ImageReader getImageReader(ImageReaderParam param) throws IOException {
        Iterator<ImageReaderSpi> spis = IIORegistry.getDefaultInstance().getServiceProviders(ImageReaderSpi.class,
                true);
        while (spis.hasNext()) {
            ImageReaderSpi spi = spis.next();
            if (spi.getPluginClassName().equals(param.className))
                return spi.createReaderInstance();
        }
        throw new IOException("No registered ImageReader " + param.className);
    }
}
