/*
 * Extends the shared year report for TBType.AB documents with return quantities from a second
 * year-report search run as TBType.BG. After the base page is attached, afterAttach copies each
 * item's twelve monthly return figures and total into the main data set. It then inserts the
 * matching return columns into the grid and the column list, and shows the summed returns on the
 * toolbar. afterCompute queues a background compute job for the same TBType.BG figures of the
 * chosen year.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pur.forms.FrmYearReport;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "进货年报统计", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
public class FrmABYearReport extends FrmYearReport {

    @Override
    protected TBType getTB() {
        return TBType.AB;
    }

    @Override
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut) {
        // col2 is tied to the grid by its constructor and is not added to the returned list, so
        // the caller gets the superclass's list. Each row of that column prints the fixed text
        // Lang.as("进货").
        List<AbstractField> tbCusField = super.tbCusField(grid, dataOut);
        DoubleField col2 = new DoubleField(grid, Lang.as("类型"), "", 4);
        col2.setAlign("center").createText((record, html) -> html.print(Lang.as("进货")));
        return tbCusField;
    }

    @Override
    protected void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn,
            DataSet dataOut)
            throws DataValidateException {
        // headIn is changed in place: tb_ becomes TBType.BG and searchStock is set to true. The
        // caller's head record still carries these values after this method returns.
        headIn.setValue("tb_", TBType.BG).setValue("searchStock", true);
        ServiceSign svr = TradeServices.SvrYearReport.search.callLocal(this, headIn);
        // A failed search stops the page by throwing DataValidateException with the service
        // message.
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        DataSet dataOut2 = svr.dataOut();
        dataOut.first();
        while (dataOut.fetch()) {
            // Rows are matched by obj_code_. An item with no row in dataOut2 is skipped and keeps
            // its back_num columns unset.
            if (!dataOut2.locate("obj_code_", dataOut.getString("obj_code_"))) {
                continue;
            }
            // range(1, 13) covers months 1 to 12. For example, num3_ from the return row is stored
            // as back_num3_.
            IntStream.range(1, 13).forEach(i -> {
                double value = dataOut2.getDouble(String.format("num%d_", i)); // 退货
                dataOut.setValue(String.format("back_num%d_", i), value);
            });
            // The field name "tatol_back_num_" must match the column created below, or that column
            // reads nothing.
            dataOut.setValue("tatol_back_num_", dataOut2.getDouble("total_num_"));
        }

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        new StringField(line1, "", "blank").createText(
                (record, html) -> html.print(String.format(Lang.as("库存：%s；单位：%s"),
                        Utils.formatFloat("#.####", record.getDouble("Stock_")), record.getString("Unit_"))));
        new StringField(line1, "", "blank").createText((record, html) -> html.print(Lang.as("退货"))).setAlign("center");
        // LinkedHashMap keeps insertion order, so the toolbar lists months 1 to 12 first and then
        // the total.
        Map<String, Double> map = new LinkedHashMap<String, Double>();
        // indexOf gives num1_'s position in colList. If num1_ is absent it gives -1, and the
        // return columns are then inserted from the start of the list.
        int index = colList.stream().map(AbstractField::getField).toList().indexOf("num1_");
        for (int i = 1; i <= 12; i++) {
            // The increment before and after add puts each back_numN_ one slot after the current
            // column. With num1_ at 2, back_num1_ goes to 3 and index becomes 4; the next step
            // puts back_num2_ at 5, right after num2_ when the month columns are consecutive.
            index++;
            DoubleField col = new DoubleField(line1, "", String.format("back_num%d_", i), 4);
            colList.add(index++, col.setShortName(i + Lang.as("月退货")));
            map.put(i + Lang.as("月退货"), 0.0);
        }
        map.put(Lang.as("总退货"), 0.0);
        // With num1_ at p, index ends at p+24, so the total lands at p+25. index+1 must not exceed
        // colList's size, or add throws IndexOutOfBoundsException.
        colList.add(index + 1, new DoubleField(line1, "", "tatol_back_num_", 4).setShortName(Lang.as("总退货")));
        dataOut2.first();
        // The toolbar totals add up every return row, including rows with no matching obj_code_ in
        // dataOut.
        while (dataOut2.fetch()) {
            for (int i = 1; i <= 12; i++) {
                map.put(i + Lang.as("月退货"),
                        map.get(i + Lang.as("月退货")) + dataOut2.getDouble(String.format("num%d_", i)));
            }
            map.put(Lang.as("总退货"), map.get(Lang.as("总退货")) + dataOut2.getDouble("total_num_"));
        }

        UIToolbar toolBar = page.getToolBar();
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption(Lang.as("退货汇总"));
        // 总计
        map.forEach((k, v) -> new StrongItem(section).setName(k).setValue(v));
    }

    @Override
    protected void afterCompute(String year) {
        // The compute runs as a queued job through QueueCallRequest's local queue, not within this
        // request. Its tb_ of TBType.BG matches the search in afterAttach.
        AsyncServiceData svr = new AsyncServiceData(this);
        svr.setService(TradeServices.SvrYearReport.compute);
        svr.dataIn().head().setValue("year_", year);
        svr.dataIn().head().setValue("tb_", TBType.BG);
        svr.setSubject(String.format(Lang.as("统计%s年每月的进货退回数量"), year));
        SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
