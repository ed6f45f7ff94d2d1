/*
 * Lists the corporation's products a user can pick for a purchase order. execute turns optional
 * filter fields in the input head into conditions on PartInfo. It takes stock either from the
 * chosen warehouse's current-month StockNum row or from PartStock, then copies each result row
 * into a new DataSet. Purchase prices are copied only when the user's price option does not hide
 * them. escapeSql doubles quotes and backslashes in user text that is placed straight into the
 * SQL.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.pdm.services.SelectProduct_forOrd;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * 采购单使用的商品选择
 */
public class SelectProduct_forPur extends Handle {

    public SelectProduct_forPur(IHandle handle) {
        super(handle);
    }

    /**
     * SupCode_ is required, and an empty string throws DataValidateException. Every other filter
     * is added only when its field has a value, so an input holding just SupCode_ returns all
     * parts of the corporation whose Used_ is below 2, capped by MaxRecord_ if it is given.
     */
    public DataSet execute(DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();

        ReportOptions app = new ReportOptions(this);
        // ShowInUP is true for every price control setting except upHide. It is read once and
        // decides in the loop whether GoodUP_ and OriUP_ are filled.
        boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        BuildQuery query = new BuildQuery(this);
        query.byField("pi.CorpNo_", this.getCorpNo());
        query.byParam("pi.Used_<2");

        // 1.供应商代码
        String SupCode = headIn.getString("SupCode_");
        if ("".equals(SupCode)) {
            throw new DataValidateException(Lang.as("\u4f9b\u5e94\u5546\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u5355\u636e\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01"));
        }

        // 3.商品品牌
        if (headIn.hasValue("Brand_"))
            query.byField("pi.Brand_", headIn.getString("Brand_"));

        // 4.大类
        if (headIn.hasValue("Class1_"))
            query.byField("pi.Class1_", headIn.getString("Class1_"));

        // 5.中类
        if (headIn.hasValue("Class2_"))
            query.byField("pi.Class2_", headIn.getString("Class2_"));

        // 6.小类
        if (headIn.hasValue("Class3_"))
            query.byField("pi.Class3_", headIn.getString("Class3_"));

        // 7.商品编号
        if (headIn.hasValue("PartCode_"))
            query.byField("pi.Code_", headIn.getString("PartCode_"));

        // 8.檢索
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // When the search text splits into one or more items, those items are matched against
            // part codes as a list. Only an empty list falls back to the free-text clause built by
            // TAppPartStock.AddSearch, after any asterisks are removed.
            if (items.size() > 0) {
                query.byRange("pi.Code_", (Object[]) items.toArray(new String[]{}));
            } else {
                String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
                query.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            }
        }

        // 9.商品名
        if (headIn.hasValue("Desc_"))
            query.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeSql(headIn.getString("Desc_"))));

        // 10.规格
        if (headIn.hasValue("Spec_"))
            query.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeSql(headIn.getString("Spec_"))));
        // 11.显示最大笔数
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        // 12.料品性质
        if (headIn.hasValue("Classify_")) {
            // Classify_ 1 keeps every part whose Classify_ is not 2, and -1 keeps every part whose
            // Classify_ is not 1. Any other number, such as 2, requires an exact match.
            if (headIn.getInt("Classify_") == 1)
                query.byParam("pi.Classify_<>2");
            else if (headIn.getInt("Classify_") == -1)
                query.byParam("pi.Classify_<>1");
            else
                query.byField("pi.Classify_", headIn.getInt("Classify_"));
        }
        if (headIn.hasValue("isDelphi"))
            query.byParam("pi.Classify_<>1");

        // The stock filter must use the same alias as the join chosen further down: wh when a
        // warehouse is given, ps otherwise. A mismatch would name a table that is not in the
        // query.
        if (headIn.hasValue("CWCode_")) {
            if (headIn.hasValue("Stock_")) {
                query.byParam("wh.Stock_<>0 ");
            }
        } else {
            if (headIn.hasValue("Stock_")) {
                query.byParam("ps.Stock_<>0 ");
            }
        }
        if (headIn.hasValue("Marque_")) {
            query.byField("pi.Marque_", headIn.getString("Marque_"));
        }

        //启用物料授权支持
        if (PdmTools.enableUserAccredit(this)) {
            // A part passes when the user has a UserAccredit row whose ObjCode_ is a prefix of the
            // part's ObjType_, so one short code covers every longer type code that begins with
            // it.
            query.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        query.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,pi.CWCode_,");//6
        query.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,pi.Classify_,pi.Option_,");//6
        query.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");//2
        query.add("pi.InUP_ as OriUP_,pi.SupCode_,pi.PurFrontDay_,");//3
        query.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.UseLotNumber_");//5
        if (headIn.hasValue("CWCode_")) {
            query.add(",wh.Stock_");//1
        } else {
            query.add(",ps.Stock_");//1
        }

        query.add("from %s pi ", "PartInfo");
        if (headIn.hasValue("CWCode_")) {
            // The left join keeps parts with no StockNum row for the current year-month in that
            // warehouse, giving them a null Stock_. The Stock_<>0 filter still removes such parts,
            // because a comparison with null is not true.
            query.add("left join %s wh on wh.CorpNo_=N'%s' and wh.YM_=%s and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s'", "StockNum", this.getCorpNo(), new Datetime().getYearMonth(), escapeSql(headIn.getString("CWCode_")));
        } else {
            query.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        }
        // Converting each text column to gbk makes Chinese values sort by their GBK encoding
        // rather than by the column's own collation.
        query.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");

        MysqlQuery cdsTmp = query.open();
        cdsTmp.first();

        DataSet dataOut = new DataSet();
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.setValue("Brand_", cdsTmp.getString("Brand_"));
            dataOut.setValue("Class1_", cdsTmp.getString("Class1_"));
            dataOut.setValue("Class2_", cdsTmp.getString("Class2_"));
            dataOut.setValue("Class3_", cdsTmp.getString("Class3_"));
            dataOut.setValue("Code_", cdsTmp.getString("Code_"));
            dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut.setValue("ReadmeUrl_", cdsTmp.getString("ReadmeUrl_"));
            dataOut.setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut.setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut.setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut.setValue("UPControl_", cdsTmp.getInt("UPControl_"));//  增加价格控制
            dataOut.setValue("CWCode_", cdsTmp.getString("CWCode_"));
            dataOut.setValue("Classify_", cdsTmp.getInt("Classify_"));
            dataOut.setValue("Stock_", cdsTmp.getDouble("Stock_"));
            dataOut.setValue("PurFrontDay_", cdsTmp.getInt("PurFrontDay_"));
            dataOut.setValue("UseLotNumber_", cdsTmp.getBoolean("UseLotNumber_"));
            if (ShowInUP) {
                dataOut.setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                dataOut.setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                // For Classify_ 1 the plain purchase price stays in OriUP_. GoodUP_ is replaced by
                // the tiered price that buildRangePrice builds from the part's Option_ text for
                // the InUP_ key.
                if (cdsTmp.getInt("Classify_") == 1) {
                    // 阶梯价格汇入价格
                    dataOut.setValue("GoodUP_", SelectProduct_forOrd.buildRangePrice(cdsTmp.getString("Option_"), "InUP_"));
                }
            }
        }
        return dataOut.setState(1);
    }

    // 转义单引号与反斜杠，避免拼接 SQL 时被注入
    private static String escapeSql(String text) {
        // Backslashes and single quotes are both doubled, so O'Neil\x becomes O''Neil\\x. A null
        // passes through as null.
        if (text == null)
            return null;
        return text.replace("\\", "\\\\").replace("'", "''");
    }
}
