/*
 * Records shipping details on a retail order. setLogistics rejects an empty tracking number, and
 * also one already used by another non-voided order of the same company. It then loads the order
 * header (and its detail rows) through OpenTranDetail and refuses voided orders. Finally it edits
 * and posts the header with courier, contact, weight, postage and an address built from the area
 * fields. escapeSql is applied to caller-supplied values before they are placed inside quoted SQL
 * literals.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNoNotFindException;

@Description("零售单(电商专用)")
@Component
@Scope("prototype")
public class SvrMallBE extends CustomService {

    /*
     * 更新物流信息
     * */
    public boolean setLogistics() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String fastMail = headIn.getString("FastMail_");
        // This check runs before any query, so an empty tracking number never reaches the
        // database.
        DataValidateException.stopRun(Lang.as("快递单号不允许为空"), "".equals(fastMail));

        // 查询快递单号是否已被其他单据使用
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' ", "TranB2H", this.getCorpNo());
        cdsTmp.add("and FastMail_='%s'", escapeSql(fastMail));
        cdsTmp.add("and TBNo_<>'%s'", escapeSql(tbNo));
        // Status_ -1 marks a voided order (see the check further down), so a number held only by
        // voided orders can be reused. The TBNo_ condition excludes the current order, so saving
        // the same number on the same order again passes.
        cdsTmp.add("and Status_>-1");
        cdsTmp.open();

        // 判断单号是否重复
        if (!cdsTmp.eof()) {
            // Only the first clashing order number is reported to the caller.
            String lockNo = cdsTmp.getString("TBNo_");
            return fail(String
                    .format(Lang.as("物流单号已经在零售单 %s 使用了"), lockNo));
        }
        // 打开零售单单头与单身
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Throws TBNoNotFindException when the order number has no header row; on return cdsTranH
        // is positioned on that header.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 判断当前作废状态是否可以更改
        int status = cdsTranH.getInt("Status_");
        // This runs after the duplicate check, so a voided order with a clashing number reports
        // the clash first.
        DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);
        cdsTranH.edit();
        // 存入快递公司
        String logistics = headIn.getString("Logistics_");
        // A courier name is derived only when the caller sent none. Branch order matters: the
        // longer prefixes "4260" and "824" are tested before "4" and "8", so "4260..." takes the
        // second branch, not the third. A number matching no prefix leaves Logistics_ empty.
        if (!"".equals(fastMail) && "".equals(logistics)) {
            if (fastMail.startsWith("3")) {
                logistics = Lang.as("申通快递");
            } else if (fastMail.startsWith("4260")) {
                logistics = Lang.as("顺丰快递");
            } else if (fastMail.startsWith("4")) {
                logistics = Lang.as("中通快递");
            } else if (fastMail.startsWith("7016")) {
                logistics = Lang.as("汇通快递");
            } else if (fastMail.startsWith("824")) {
                logistics = Lang.as("顺丰快递");
            } else if (fastMail.startsWith("8")) {
                logistics = Lang.as("圆通快递");
            }
        }
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("FastMail_", fastMail);
        cdsTranH.setValue("Contact_", headIn.getString("Contact_"));
        cdsTranH.setValue("Tel_", headIn.getString("Tel_"));
        cdsTranH.setValue("Wight_", headIn.getDouble("Wight_"));
        cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_"));
        // 添加区域
        String address = "";
        // Area1_ to Area4_ are ignored when they hold the "请选择" select-prompt text; Area5_ has no
        // such check.
        if (headIn.hasValue("Area1_") && !Lang.as("请选择").equals(headIn.getString("Area1_"))) {
            cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
            address = headIn.getString("Area1_");
        }
        if (headIn.hasValue("Area2_") && !Lang.as("请选择").equals(headIn.getString("Area2_"))) {
            cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
            address = address + headIn.getString("Area2_");
        }
        if (headIn.hasValue("Area3_") && !Lang.as("请选择").equals(headIn.getString("Area3_"))) {
            cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
            address = address + headIn.getString("Area3_");
        }
        if (headIn.hasValue("Area4_") && !Lang.as("请选择").equals(headIn.getString("Area4_"))) {
            cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
            address = address + headIn.getString("Area4_");
        }
        if (headIn.hasValue("Area5_")) {
            cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
            address = address + headIn.getString("Area5_");
        }
        cdsTranH.setValue("Address_", address);
        // 提交数据
        cdsTranH.post();
        // Reached only after the edit is posted; every rejection above ends in an exception or in
        // fail().
        return true;
    }

    /**
     * Opens the header and detail rows of one order for the current company; the header query
     * prefixes the company literal with N.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {

        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(),
                escapeSql(tbNo));
        cdsTranH.open();

        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", this.getCorpNo(),
                escapeSql(tbNo));
        cdsTranB.open();

    }

    private static String escapeSql(String value) {
        if (value == null)
            return null;
        // Doubles each backslash and single quote so the value stays inside a '...' literal; null
        // is returned unchanged.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
