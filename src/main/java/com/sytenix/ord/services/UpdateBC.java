package com.sytenix.ord.services;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.CustomService;

/**
 * Quantity returned on the lines of a sale (TranB1B.AGNum_) as sales returns (AG) take effect (finish) or
 * are withdrawn.
 */
public class UpdateBC extends CustomService {
    private final boolean finish;
    /**
     * Both default to "", so updateNum does nothing until setBCNo is called.
     */
    private String cusCode = "";
    private String bcNo = "";

    public UpdateBC(CustomService owner, boolean finish) {
        init(owner, false);
        this.finish = finish;
    }

    /** The sale the return refers to (of the customer). */
    public void setBCNo(String cusCode, String bcNo) {
        this.cusCode = cusCode;
        this.bcNo = bcNo;
    }

    /** Adds (finish) or takes back the returned quantity of the sale's line. */
    public void updateNum(int bcIt, String partCode, double num, FastDate tbDate) {
        // A return that refers to no sale changes nothing.
        if (bcNo == null || bcNo.isEmpty())
            return;
        // A return that takes effect adds num, and a withdrawal subtracts the same amount. For
        // example, with num 3, finishing and then withdrawing leaves AGNum_ as it was.
        MysqlServer.execute("update TranB1B set AGNum_=AGNum_+? where CorpNo_=? and TBNo_=? and It_=? and PartCode_=?",
                finish ? num : -num, getCorpNo(), bcNo, bcIt, partCode);
    }
}
