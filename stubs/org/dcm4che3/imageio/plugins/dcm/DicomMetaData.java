package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.metadata.IIOMetadata;

import org.dcm4che3.data.Attributes;
import org.w3c.dom.Node;

/**
 * Stand-in for dcm4che's DicomMetaData (not served by any registry reached here): the stream
 * metadata of {@link DicomImageReader}, which is the data set's Attributes; it has no tree form.
 */
public class DicomMetaData extends IIOMetadata {

    private final Attributes attributes;

    public DicomMetaData(Attributes attributes) {
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Node getAsTree(String formatName) {
        throw new IllegalArgumentException("No metadata format " + formatName);
    }

    @Override
    public void mergeTree(String formatName, Node root) {
        throw new IllegalStateException("Read-only metadata");
    }

    @Override
    public void reset() {
        throw new IllegalStateException("Read-only metadata");
    }
}
