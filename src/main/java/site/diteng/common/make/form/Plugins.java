package site.diteng.common.make.form;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.ui.page.ExportFile;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * Where a corp's customisations add buttons, links and exports to a page (its form and method);
 * this installation has no customisations, so nothing is added.
 */
public class Plugins {

    /**
     * Each attach method returns at once and leaves the section, footer or export exactly as the
     * caller built it. Pages can call them unconditionally.
     */
    public static void attachFooter(IHandle form, UIFooter footer, String method) {
    }

    public static void attachMenu(IHandle form, UISheetUrl section, String method) {
    }

    public static void attachDataTotal(IHandle form, UISheetLine section, DataSet dataOut, String method) {
    }

    /**
     * tbNo and status reach the print links too, but nothing here adds any.
     */
    public static void attachPrint(IHandle form, UISheetUrl section, String tbNo, ExportFile export, String status,
            String method) {
    }

    public static void attachHelp(IHandle form, UISheetHelp section, String method) {
    }

    public static void attachExport(IHandle form, UISheetExportUrl section, ServiceSign svr, String method) {
    }
}
