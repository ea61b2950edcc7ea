package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

/**
 * Stand-in for dcm4che's DicomImageReadParam (not served by any registry reached here): the read
 * parameters of {@link DicomImageReader}, which uses none beyond ImageIO's own.
 */
public class DicomImageReadParam extends ImageReadParam {
}
