/*
 * Holds one multipart upload. The constructor reads the file name and content type from the
 * attachment, then copies its content into a new temporary file. getInputStream opens a new stream
 * on that file on every call, so the content can be read more than once. cleanUp deletes the file,
 * and after that getInputStream throws FileNotFoundException.
 */
package de.solnotor.bpc.core.deployment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

public class UploadedFile implements de.solnotor.bpc.api.multipart.UploadedFile {

    protected final String fileName;
    protected final MediaType contentType;
    private final File temporaryContentFile;

    /**
     * Shared by all instances and incremented once per upload; together with the current time it
     * makes each temp-file prefix distinct.
     */
    private static long uploadCounter = 0;

    public UploadedFile(Attachment attachment) throws IOException {
        // Only the file name tolerates a null attachment; the two following steps dereference it,
        // so a non-null attachment is required.
        this.fileName = getFilenameFromAttachment(attachment);
        this.contentType = getContentTypeFromAttachment(attachment);
        this.temporaryContentFile = writeContentFromAttachmentToTemporaryFile(attachment);
    }

    private String getFilenameFromAttachment(Attachment attachment) {
        // Takes the "filename" parameter of the Content-Disposition header, which may be absent
        // and then gives null.
        return attachment == null ? null : attachment.getContentDisposition().getParameter("filename");
    }

    private MediaType getContentTypeFromAttachment(Attachment attachment) {
        return attachment.getContentType();
    }

    private File writeContentFromAttachmentToTemporaryFile(Attachment attachment) throws IOException {
		// createTempFile appends its own random part to the prefix, e.g. "uploaded-bpc-file-3-"
		// plus the time in milliseconds.
		File tmpFile = File.createTempFile("uploaded-bpc-file-" + (++uploadCounter) + "-" + System.currentTimeMillis(), ".tmp");
        // If cleanUp is never called, the file is still removed when the JVM exits normally.
        tmpFile.deleteOnExit();
        try (InputStream content = attachment.getDataHandler().getInputStream()) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file; without it Files.copy would throw FileAlreadyExistsException.
            Files.copy(content, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return tmpFile;
    }

    public void cleanUp() {
        if (this.temporaryContentFile != null) {
            // The result of delete is ignored, so a failed deletion goes unnoticed.
            this.temporaryContentFile.delete();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public MediaType getContentType() {
        return contentType;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        // The caller owns the returned stream and must close it.
        return new FileInputStream(this.temporaryContentFile);
    }

    @Override
    public String toString() {
        return "UploadedFile{" + 
            "fileName='" + fileName + '\'' +
            ", contentType=" + contentType +
            ", temporaryContentFile=" + temporaryContentFile +
            '}';
    }
}
