package com.sytenix.ord.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * 历史销售分析: the confirmed sales (BC) less their returns (AG) of one brand, class, part, customer, area,
 * customer level or salesman, by month (YearMonth, yyyyMM) or by day (TBDate_); and the brand and class
 * totals of sales or of retail sales (BE, less retail returns AI).
 */
@Component
@Scope("prototype")
public class TAppHistorySaleAnalyse implements IService {

    public DataSet download_ByBrand(IHandle handle, DataRow headIn) {
        return byMonth(handle, headIn, "Brand_");
    }

    public DataSet download_ByClass(IHandle handle, DataRow headIn) {
        return byMonth(handle, headIn, "Class1_");
    }

    /** By customer and month, sales beside returns as TAppCurrentSaleAnalyse.download_ByCus gives them. */
    public DataSet download_ByCus(IHandle handle, DataRow headIn) {
        DataSet dataOut = byMonth(handle, headIn, "CusCode_");
        // As in the current analysis, Profit_ stays on the net figures while Num_ and Amount_
        // become sales only.
        for (DataRow row : dataOut)
            row.setValue("ShortName_", row.getString("CusName_")).setValue("Num_", row.getDouble("OutNum_"))
                    .setValue("Amount_", row.getDouble("OutAmount_"));
        return dataOut;
    }

    public DataSet download_ByCusArea(IHandle handle, DataRow headIn) {
        return byMonth(handle, headIn, "SalesArea_");
    }

    public DataSet download_ByCusLevel(IHandle handle, DataRow headIn) {
        return byMonth(handle, headIn, "OutUPLevel_");
    }

    public DataSet download_ByPart(IHandle handle, DataRow headIn) {
        return byMonth(handle, headIn, "PartCode_");
    }

    public DataSet download_BySales(IHandle handle, DataRow headIn) {
        return byMonth(handle, headIn, "SalesCode_");
    }

    /** One part's documents of the period, one row per document. */
    public DataSet download_ByPartDetail(IHandle handle, DataRow headIn) {
        // Grouping by TBNo_ gives one row per document with its lines summed. The part comes from
        // the PartCode_ filter in headIn.
        DataSet dataOut = TAppCurrentSaleAnalyse.group(TAppCurrentSaleAnalyse.saleLines(handle, headIn), "TBNo_");
        dataOut.setSort("TBDate_", "TBNo_");
        return dataOut;
    }

    public DataSet downloadDay_ByBrand(IHandle handle, DataRow headIn) {
        return byDay(handle, headIn, "Brand_");
    }

    public DataSet downloadDay_ByClass(IHandle handle, DataRow headIn) {
        return byDay(handle, headIn, "Class1_");
    }

    public DataSet downloadDay_ByCusArea(IHandle handle, DataRow headIn) {
        return byDay(handle, headIn, "SalesArea_");
    }

    public DataSet downloadDay_ByCusLevel(IHandle handle, DataRow headIn) {
        return byDay(handle, headIn, "OutUPLevel_");
    }

    /** The parts an area's customers bought: one row per customer (Code_, ShortName_) and part. */
    public DataSet downloadPro_ByCusAre(IHandle handle, DataRow headIn) {
        DataSet dataOut = TAppCurrentSaleAnalyse.group(TAppCurrentSaleAnalyse.saleLines(handle, headIn), "CusCode_",
                "PartCode_");
        for (DataRow row : dataOut) {
            row.setValue("Code_", row.getString("CusCode_"));
            row.setValue("ShortName_", row.getString("CusName_"));
        }
        dataOut.setSort("CusCode_", "PartCode_");
        return dataOut;
    }

    /** Brands of the sales (TB_ BC) or retail sales (TB_ BE) of the period, then a "合计：" row. */
    public DataSet download_ByCountBrand(IHandle handle, DataRow headIn) {
        DataSet dataOut = TAppCurrentSaleAnalyse.group(countLines(handle, headIn), "Brand_");
        // An empty Sort falls back to Amount.
        TAppCurrentSaleAnalyse.sort(dataOut, Utils.isEmpty(headIn.getString("Sort")) ? "Amount" : headIn.getString("Sort"));
        DataRow total = new DataRow();
        for (DataRow row : dataOut) {
            for (String field : new String[]{"Num_", "Amount_", "CostAmount_"})
                total.setValue(field, Utils.roundTo(total.getDouble(field) + row.getDouble(field), -4));
        }
        if (dataOut.size() > 0) {
            // The total is appended after the sort so it stays last. With no rows, no total is
            // added.
            total.setValue("Brand_", Lang.as("合计："));
            dataOut.append(total);
            // finish runs again so the total row gets its Profit_ and ProfitRate_. The total sums
            // only Num_, Amount_ and CostAmount_.
            TAppCurrentSaleAnalyse.finish(dataOut);
        }
        return dataOut;
    }

    /** The lines behind a row of download_ByCountBrand, one row each. */
    public DataSet download_ByCountBrandDetail(IHandle handle, DataRow headIn) {
        DataSet dataOut = countLines(handle, headIn);
        dataOut.setSort("TBDate_", "TBNo_", "It_");
        return TAppCurrentSaleAnalyse.finish(dataOut);
    }

    /**
     * Shipments of a class by its next level down (Class_: the classes under Class1_, under Class2_, or the top
     * classes when none is given), each with its share of the quantity and amount, then a "合计：" row.
     */
    public DataSet download_ByBCAGClass(IHandle handle, DataRow headIn) {
        // The deepest class given picks the next level down. Class2_ set groups by Class3_, only
        // Class1_ set groups by Class2_, and none set groups by Class1_.
        String field = TAppCurrentSaleAnalyse.has(headIn, "Class2_") ? "Class3_"
                : TAppCurrentSaleAnalyse.has(headIn, "Class1_") ? "Class2_" : "Class1_";
        DataSet dataOut = TAppCurrentSaleAnalyse.group(TAppCurrentSaleAnalyse.saleLines(handle, headIn), field);
        double num = 0;
        double amount = 0;
        for (DataRow row : dataOut) {
            row.setValue("Class_", row.getString(field));
            // OriAmount_ carries the amount for the sort and for the total row. The total row sets
            // only Class_, Num_ and OriAmount_.
            row.setValue("OriAmount_", row.getDouble("Amount_"));
            num += row.getDouble("Num_");
            amount += row.getDouble("Amount_");
        }
        for (DataRow row : dataOut) {
            // Shares are taken of the net totals, so Num_ 30 of 120 gives NumRate 25.
            row.setValue("NumRate", num == 0 ? 0 : Utils.roundTo(row.getDouble("Num_") / num * 100, -2));
            row.setValue("AmountRate", amount == 0 ? 0 : Utils.roundTo(row.getDouble("Amount_") / amount * 100, -2));
        }
        dataOut.setSort("OriAmount_ DESC");
        // The total is appended after the sort so it comes last, and it carries no rates.
        if (dataOut.size() > 0)
            dataOut.append(DataRow.of("Class_", Lang.as("合计："), "Num_", Utils.roundTo(num, -4), "OriAmount_",
                    Utils.roundTo(amount, -4)));
        dataOut.first();
        return dataOut.setState(1);
    }

    /** Sales lines (TB_ BC, less returns AG) or retail lines (TB_ BE, less retail returns AI); Brand_ "*" is all. */
    private static DataSet countLines(IHandle handle, DataRow headIn) {
        // Any TB_ other than BE, empty included, reads sales and sale returns.
        if (!TBType.BE.name().equals(headIn.getString("TB_")))
            return TAppCurrentSaleAnalyse.saleLines(handle, headIn);
        DataSet lines = new DataSet();
        TAppCurrentSaleAnalyse.readLines(handle, headIn, "TranB2H", "TranB2B", TBType.BE.name(), lines);
        TAppCurrentSaleAnalyse.readLines(handle, headIn, "TranB2H", "TranB2B", TBType.AI.name(), lines);
        return lines;
    }

    private static DataSet byMonth(IHandle handle, DataRow headIn, String field) {
        // readLines sets YearMonth from the document date. Rows sort by month, then by the grouped
        // field.
        DataSet dataOut = TAppCurrentSaleAnalyse.group(TAppCurrentSaleAnalyse.saleLines(handle, headIn), field,
                "YearMonth");
        dataOut.setSort("YearMonth", field);
        return dataOut;
    }

    private static DataSet byDay(IHandle handle, DataRow headIn, String field) {
        // readLines has already cut TBDate_ to a date, so each day forms one group.
        DataSet dataOut = TAppCurrentSaleAnalyse.group(TAppCurrentSaleAnalyse.saleLines(handle, headIn), field,
                "TBDate_");
        dataOut.setSort("TBDate_", field);
        return dataOut;
    }
}
