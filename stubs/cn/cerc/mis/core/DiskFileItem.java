// Stand-in for the framework's uploaded item (cn.cerc.mis.core.DiskFileItem): one part of a multipart
// request, a plain form field or a file.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.Part;

public class DiskFileItem {
    private final Part part;

    public DiskFileItem(Part part) {
        this.part = part;
    }

    /** True for a plain field, false for a file. */
    public boolean isFormField() {
        return part.getSubmittedFileName() == null;
    }

    public String getFieldName() {
        return part.getName();
    }

    /** File name as sent by the browser (null for a plain field). */
    public String getName() {
        return part.getSubmittedFileName();
    }

    public long getSize() {
        return part.getSize();
    }

    public String getContentType() {
        return part.getContentType();
    }

    public InputStream getInputStream() throws IOException {
        return part.getInputStream();
    }

    /** The content as UTF-8 text. */
    public String getString() throws IOException {
        try (InputStream in = part.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
