package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Stand-in for dcm4che's Fragments (not served by any registry reached here): the items of
 * encapsulated PixelData as byte[], item 0 being the Basic Offset Table (empty or not).
 */
public class Fragments extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
