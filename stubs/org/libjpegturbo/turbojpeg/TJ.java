package org.libjpegturbo.turbojpeg;

/**
 * Stand-in for TurboJPEG 3's TJ constants (no registry reached here serves that API): the pixel
 * format that TurboJpegDecoder asks for.
 */
public final class TJ {
    /** 단일 채널 그레이스케일 */
    public static final int PF_GRAY = 6;

    private TJ() {
    }
}
