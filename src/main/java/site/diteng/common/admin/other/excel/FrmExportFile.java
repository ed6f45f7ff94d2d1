/*
 * Streams a spreadsheet written by ExportExcelFile back to the browser unchanged, after checking
 * the request's name and expiry. Each failed check answers 404 with the same message, whether the
 * file is missing, expired or of another corp.
 */
package site.diteng.common.admin.other.excel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IPage;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.CustomForm;

/**
 * Downloads a file written by ExportExcelFile (parameters object and expire, as buildUrl gives them); only
 * files of the user's corp, before they expire.
 */
@Component
@Scope("prototype")
public class FrmExportFile extends CustomForm {

    @Override
    public IPage execute() throws IOException {
        String object = getRequest().getParameter("object");
        String expire = getRequest().getParameter("expire");
        HttpServletResponse response = getResponse();
        // The name must match what ExportExcelFile.write produces: letters, digits, '_' or '-'
        // ending in .xls, and starting with the signed-in corp number and '-'. The expire value is
        // epoch milliseconds and must not be in the past.
        if (object == null || !object.matches("[A-Za-z0-9_-]+\\.xls") || !object.startsWith(getCorpNo() + "-")
                || expire == null || !expire.matches("\\d+") || Long.parseLong(expire) < System.currentTimeMillis()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "文件不存在或已过期");
            return null;
        }
        File file = new File(ExportExcelFile.folder(), object);
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "文件不存在或已过期");
            return null;
        }
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename=" + object);
        Files.copy(file.toPath(), response.getOutputStream());
        return null;
    }
}
