package org.dcm4che3.image;

import java.awt.image.IndexColorModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Stand-in for dcm4che's PaletteColorModel (not served by any registry reached here): the colours
 * of a PALETTE COLOR image, from the data set's Red/Green/Blue Palette Color Lookup Table
 * Descriptor (entries, first mapped value, bits per entry) and Data. Indices below the first mapped
 * value take the first entry, those past the table the last, as DICOM says.
 */
public class PaletteColorModel extends IndexColorModel {

    public PaletteColorModel(int bits, Attributes ds) {
        super(bits, 1 << bits, lut(bits, ds, Tag.RedPaletteColorLookupTableDescriptor,
                Tag.RedPaletteColorLookupTableData), lut(bits, ds, Tag.GreenPaletteColorLookupTableDescriptor,
                        Tag.GreenPaletteColorLookupTableData), lut(bits, ds,
                                Tag.BluePaletteColorLookupTableDescriptor, Tag.BluePaletteColorLookupTableData));
    }

    /** One colour component for every index 0 .. 2^bits-1 */
    private static byte[] lut(int bits, Attributes ds, int descriptorTag, int dataTag) {
        byte[] desc = ds.getBytes(descriptorTag);
        byte[] data = ds.getBytes(dataTag);
        int entries = u16(desc, 0) == 0 ? 65536 : u16(desc, 0);
        int firstMapped = u16(desc, 2);
        boolean wide = u16(desc, 4) > 8;
        byte[] lut = new byte[1 << bits];
        for (int index = 0; index < lut.length; index++) {
            int i = Math.min(Math.max(index - firstMapped, 0), entries - 1);
            // 16-bit 항목은 상위 바이트, 8-bit 항목은 바이트 단위로 채워져 있다
            lut[index] = wide ? data[2 * i + 1] : data[i];
        }
        return lut;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }
}
