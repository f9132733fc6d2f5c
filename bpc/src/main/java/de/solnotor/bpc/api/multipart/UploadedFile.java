package de.solnotor.bpc.api.multipart;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;

/**
 * A file received as a part of a multipart request, kept until {@link #cleanUp()}.
 */
public interface UploadedFile {

    /**
     * The file name the client gave, or null.
     */
    String getFileName();

    MediaType getContentType();

    /**
     * A new stream over the content; the caller closes it.
     */
    InputStream getInputStream() throws FileNotFoundException;

    void cleanUp();
}
