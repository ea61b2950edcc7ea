package org.dcm4che3.data;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for dcm4che's Attributes (not served by any registry reached here): the elements of one
 * DICOM data set, little endian, keyed by tag. A value is the element's bytes, a {@link Fragments}
 * for encapsulated PixelData or a list of item Attributes for a sequence.
 */
public class Attributes {

    private final Map<Integer, String> vrs = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    public void setValue(int tag, String vr, Object value) {
        vrs.put(tag, vr);
        values.put(tag, value);
    }

    public boolean contains(int tag) {
        return values.containsKey(tag);
    }

    public Object getValue(int tag) {
        return values.get(tag);
    }

    public byte[] getBytes(int tag) {
        return values.get(tag) instanceof byte[] b ? b : null;
    }

    public String getString(int tag) {
        return getString(tag, null);
    }

    /** The first value of a text element, without padding; def when absent or empty. */
    public String getString(int tag, String def) {
        byte[] b = getBytes(tag);
        if (b == null)
            return def;
        String s = new String(b, StandardCharsets.ISO_8859_1);
        int end = s.indexOf('\\');
        s = (end < 0 ? s : s.substring(0, end)).replace('\0', ' ').trim();
        return s.isEmpty() ? def : s;
    }

    /** The first value of a US/SS/UL/SL element, or of an IS/DS text element; def when absent. */
    public int getInt(int tag, int def) {
        byte[] b = getBytes(tag);
        String vr = vrs.get(tag);
        if (b == null || b.length == 0)
            return def;
        switch (vr) {
            case "US":
                return b.length < 2 ? def : (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
            case "SS":
                return b.length < 2 ? def : (short) ((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
            case "UL":
            case "SL":
                return b.length < 4 ? def : (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
            default:
                String s = getString(tag, null);
                try {
                    return s == null ? def : (int) Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    return def;
                }
        }
    }
}
