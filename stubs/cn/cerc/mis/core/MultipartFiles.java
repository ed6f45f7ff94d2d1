// Stand-in for the framework's upload reader (cn.cerc.mis.core.MultipartFiles): the parts of a
// multipart/form-data request (the dispatcher servlet accepts multipart requests).
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

public class MultipartFiles {

    public static List<DiskFileItem> get(IForm form) throws IOException {
        List<DiskFileItem> items = new ArrayList<>();
        HttpServletRequest request = form.getRequest();
        String type = request.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/"))
            return items;
        try {
            for (Part part : request.getParts())
                items.add(new DiskFileItem(part));
        } catch (ServletException e) {
            throw new IOException(e.getMessage(), e);
        }
        return items;
    }
}
