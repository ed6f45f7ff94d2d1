/*
 * Turns an opened web order into a rebate document. The margins on its lines are summed and an
 * order without margin is refused. A one-line RB document for that sum, dated today and not yet in
 * effect, is saved through TAppTranFY.append.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.sign.FinanceServices;

/**
 * 网单转返利单：the shop ProxyCusCode_ shipped the order for us (店家代发); its margin (the lines'
 * MarginAmount_, worked out at delivery) is owed to it as a rebate (RB, table APDeptH, ManageNo_ = the
 * order).
 */
public class TranOC_toRB extends TranOCDocument {

    public TranOC_toRB(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        String tbNo = open(dataIn);
        double amount = 0;
        // first() puts the cursor back at the start so fetch() walks every line, e.g. margins 12.5
        // and 7.5 give an amount of 20.
        cdsTranB.first();
        while (cdsTranB.fetch())
            amount += cdsTranB.getDouble("MarginAmount_");
        // A total of exactly zero ends the call here with this message, including lines whose
        // margins cancel out, such as 10 and -10.
        DataValidateException.stopRun(String.format(Lang.as("网单 %s 没有代发毛利，无需生成返利单"), tbNo), amount == 0);
        String subject = String.format(Lang.as("网单 %s 代发返利"), tbNo);

        DataSet tranRB = new DataSet();
        DataRow head = tranRB.head();
        head.setValue("TB_", TBType.RB.name());
        head.setValue("DueDate_", new FastDate());
        head.setValue("DeptCode_", cdsTranH.getString("ProxyCusCode_"));
        head.setValue("SalesCode_", handle.getUserCode());
        head.setValue("ManageNo_", tbNo);
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("Status_", TBStatusEnum.未生效);
        head.setValue("Final_", false);
        head.setValue("OriAmount_", amount);
        head.setValue("Remark_", subject);
        // The single line repeats the head's OriAmount_, so the head and line totals agree.
        tranRB.append();
        tranRB.setValue("It_", 1);
        tranRB.setValue("OriAmount_", amount);
        tranRB.setValue("Subject_", subject);
        tranRB.setValue("Final_", false);
        return save(FinanceServices.TAppTranFY.append, tranRB, TBType.RB.name(), "TossAcc_");
    }
}
