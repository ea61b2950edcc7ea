package org.libjpegturbo.turbojpeg;

/**
 * Stand-in for TurboJPEG 3's TJException (no registry reached here serves that API).
 */
public class TJException extends Exception {
    private static final long serialVersionUID = 1L;

    public TJException(String message) {
        super(message);
    }
}
