package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

/** A card service whose rows are drawn as a group chart of grouped figures. */
public interface IVuiReportGroup extends IVuiReport {
}
