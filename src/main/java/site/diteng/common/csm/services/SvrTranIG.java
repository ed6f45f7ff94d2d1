/*
 * Builds print data for a return of goods to a supplier. The result is one head row, joined with
 * supplier data and filled out with names, followed by the lines of the same document number.
 */
package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;

/** The returns of received goods to their supplier (BG, kept with the receipts in TranA2H/TranA2B). */
@Component
public class SvrTranIG implements IService {

    /**
     * The print data of return TBNo_: the supplier and the receiver (RecCode_, else the supplier) with
     * its contact, phone and address; the lines.
     */
    public DataSet getDetailData1(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select h.*,s.ShortName_ as SupName_,r.ShortName_ as RecName_,r.Contact_ as ConTact_,");
        head.add("r.Tel1_,r.Mobile_,r.Address_ from %s h", "TranA2H");
        head.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        // The receiver comes from a second join on supinfo: RecCode_ when it is set and not empty,
        // otherwise the supplier itself. A return without a receiver therefore prints the
        // supplier's contact and address.
        head.add("left join %s r on r.CorpNo_=h.CorpNo_ and r.Code_=if(ifnull(h.RecCode_,'')='',h.SupCode_,h.RecCode_)",
                "supinfo");
        // Only documents of type BG match; a document of another type with the same number gives
        // the not-found error.
        head.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).eq("h.TB_", TBType.BG.name()).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        h.copyValues(head.current());
        // When the receiver has no Tel1_, its mobile number is printed in its place.
        if (!head.hasValue("Tel1_"))
            h.setValue("Tel1_", head.getString("Mobile_"));
        // AppUser_ holds a user code and is replaced by that user's name for printing.
        h.setValue("AppUser_", users.getName(head.getString("AppUser_")));
        h.setValue("PrintUser_", handle.getSession().getUserName());
        h.setValue("CorpName_", new ReportOptions(handle).getCorpName());

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "TranA2B");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Lines are printed in their item order, It_.
        body.add("order by It_");
        body.openReadonly();
        dataOut.appendDataSet(body);
        return dataOut.setOk();
    }
}
