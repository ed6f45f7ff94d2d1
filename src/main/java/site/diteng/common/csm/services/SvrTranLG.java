/*
 * Builds print data for a consignment sales return. The result is one head row from TranB2H,
 * joined with the customer and filled out with names and fallbacks, followed by the lines of the
 * same number.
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
import site.diteng.common.admin.services.cache.UserList;

/** The consignment sales returns (委托销售退货单, kept with the sales returns in TranB2H/TranB2B). */
@Component
public class SvrTranLG implements IService {

    /** The print data of return TBNo_: head with the customer's name, contact and address, the lines. */
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        // The customer's contact and address are aliased as CusContact_ and CusAddress_ so they do
        // not clash with the document's own Contact_ and Address_ from h.*.
        head.add("select h.*,c.ShortName_ as CusName_,c.Contact_ as CusContact_,c.Tel1_,c.Address_ as CusAddress_");
        head.add("from %s h", "TranB2H");
        head.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        head.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        h.copyValues(head.current());
        // Each of the three fallbacks keeps the document's value when it is set and takes the
        // customer's when it is empty; a return with no Address_, for example, prints the
        // customer's address.
        if (!head.hasValue("Contact_"))
            h.setValue("Contact_", head.getString("CusContact_"));
        if (!head.hasValue("Address_"))
            h.setValue("Address_", head.getString("CusAddress_"));
        if (!head.hasValue("Tel_"))
            h.setValue("Tel_", head.getString("Tel1_"));
        // AppUser_ and SalesCode_ hold user codes and are printed as names; SalesName is a new
        // field, while AppUser_ is overwritten.
        h.setValue("AppUser_", users.getName(head.getString("AppUser_")));
        h.setValue("SalesName", users.getName(head.getString("SalesCode_")));
        h.setValue("PrintUser_", handle.getSession().getUserName());
        h.setValue("CorpName_", new ReportOptions(handle).getCorpName());

        MysqlQuery body = new MysqlQuery(handle);
        // Lines come from TranB2B in item order, It_.
        body.add("select * from %s", "TranB2B");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        dataOut.appendDataSet(body);
        return dataOut.setOk();
    }
}
