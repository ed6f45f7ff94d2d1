/*
 * Looks up one product by code and/or barcode for a supermarket retail sale. It returns the
 * product's descriptive fields, box data and the unit-price column that applies to the given
 * customer. It then adds current and available stock to each output row. The query must match
 * exactly one product with Used_ below 2, or the call fails.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.stock.bo.GetStockTotal;

@Description("零售单(超市专用)")
@Component
@Scope("prototype")
public class SvrMarketBE extends CustomService {

    public boolean getPartInfo() throws CusNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        // 单头资料筛选
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Products whose Used_ is 2 or more are left out of the lookup.
        f.byParam("pi.Used_ < 2");
        if (headIn.hasValue("Code_")) {
            f.byField("pi.Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("Barcode_")) {
            String barCode = headIn.getString("Barcode_");
            // 转义条码中的引号与反斜杠，避免拼接进 SQL 时被注入
            String safeCode = barCode.replace("\\", "\\\\").replace("'", "''");
            // One barcode is matched against four code columns, so a value present in any of them
            // selects the product.
            f.byParam(String.format("pi.IDCode_='%s' or pi.BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'",
                    safeCode, safeCode, safeCode, safeCode));
        }

        f.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxCode_,pi.BoxNum_,");

        // 获取单价
        String cusCode = headIn.getString("CusCode_");
        var upf = new SalesUnitPriceField(this);
        // Chooses which PartInfo price column applies to this customer. The column name is written
        // directly into the select list and renamed OriUP_, so callers always read one fixed
        // field.
        String upField = upf.getByCusCode(cusCode);
        f.add("pi.%s as OriUP_", upField);

        f.add("from %s pi", "PartInfo");
        MysqlQuery cdsTmp = f.open();

        DataValidateException.stopRun(Lang.as("条码对应的商品不存在"), cdsTmp.eof());
        // A barcode shared by several products is rejected rather than returning one of them.
        DataValidateException.stopRun(Lang.as("条码对应多条商品记录"), cdsTmp.size() > 1);

        // 给dataout 赋值
        this.dataOut().appendDataSet(cdsTmp);

        // 查询产品库存
        while (dataOut().fetch()) {
            // Stock figures are looked up per row by product code after the copy into dataOut, so
            // they are not part of the SQL.
            dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), dataOut().getString("Code_")));
            dataOut().setValue("AvaiStock_",
                    GetStockTotal.getAvaiNum(this, this.getCorpNo(), dataOut().getString("Code_")));
        }
        return true;
    }
}
