package org.libjpegturbo.turbojpeg;

/**
 * Stand-in for TurboJPEG 3's TJ constants (no registry reached here serves that API): the pixel
 * format, header parameters and colorspaces that TurboJpegDecoder asks for.
 */
public final class TJ {
    public static final int PARAM_JPEGWIDTH = 5;
    public static final int PARAM_JPEGHEIGHT = 6;
    public static final int PARAM_PRECISION = 7;
    public static final int PARAM_COLORSPACE = 8;
    public static final int PARAM_LOSSLESS = 15;

    public static final int CS_RGB = 0;
    public static final int CS_YCbCr = 1;
    public static final int CS_GRAY = 2;
    public static final int CS_CMYK = 3;

    /** 단일 채널 그레이스케일 */
    public static final int PF_GRAY = 6;

    private TJ() {
    }
}
