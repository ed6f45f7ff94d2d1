package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

/** A card service whose rows are drawn as a line chart. */
public interface IVuiReportLine extends IVuiReport {
}
