package org.dcm4che3.data;

/**
 * Stand-in for dcm4che's Tag (not served by any registry reached here): only the DICOM tag numbers
 * that dcmload and the other stand-ins read.
 */
public final class Tag {
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int SOPClassUID = 0x00080016;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int PhotometricInterpretation = 0x00280004;
    public static final int PlanarConfiguration = 0x00280006;
    public static final int NumberOfFrames = 0x00280008;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int BitsAllocated = 0x00280100;
    public static final int BitsStored = 0x00280101;
    public static final int PixelRepresentation = 0x00280103;
    public static final int RedPaletteColorLookupTableDescriptor = 0x00281101;
    public static final int GreenPaletteColorLookupTableDescriptor = 0x00281102;
    public static final int BluePaletteColorLookupTableDescriptor = 0x00281103;
    public static final int RedPaletteColorLookupTableData = 0x00281201;
    public static final int GreenPaletteColorLookupTableData = 0x00281202;
    public static final int BluePaletteColorLookupTableData = 0x00281203;
    public static final int ModalityLUTSequence = 0x00283000;
    public static final int SegmentationType = 0x00620001;
    public static final int PixelData = 0x7FE00010;

    private Tag() {
    }
}
