/*
 * Serves the cloud warehouse's inbound documents and its pairing tables. GetReportData reads one
 * inbound head and its lines for printing. updateContrastPart and updateContrastSup both pass to
 * contrast, which keeps one pairing per local code and entrusting corp and sets the entrusting
 * corp's code on it.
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
import site.diteng.common.admin.services.cache.UserList;

/**
 * The cloud warehouse's inbounds (入库单 IS, inbound_h/inbound_b, each line from an inbound apply IW), and
 * the pairing of the warehouse's suppliers and parts with those of the entrusting corps
 * (t_contrast_sup, t_contrast_part).
 */
@Component
public class SvrTranIS implements IService {

    /** The print data of inbound TBNo_: head with the supplier's and the maker's names, the lines. */
    public DataSet GetReportData(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        // inbound_h uses lower-case keys while supinfo uses CorpNo_ and Code_, so the join maps
        // corp_no_ and sup_code_ onto them.
        head.add("select h.*,s.ShortName_ as supName from %s h", "inbound_h");
        head.add("left join %s s on s.CorpNo_=h.corp_no_ and s.Code_=h.sup_code_", "supinfo");
        head.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.tb_no_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("入库单 %s 不存在"), tbNo), head.eof());
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        // create_user_ holds a user code; create_name_ adds that user's name for printing.
        dataOut.head().setValue("create_name_", SpringBean.get(UserList.class).getName(head.getString("create_user_")));

        MysqlQuery body = new MysqlQuery(handle);
        // OldCode_ of each part is joined from PartInfo; a line whose part is not found there has
        // no OldCode_.
        body.add("select b.*,pi.OldCode_ from %s b", "inbound_b");
        body.add("left join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.part_code_", "PartInfo");
        body.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        body.add("order by b.it_");
        body.openReadonly();
        dataOut.appendDataSet(body);
        return dataOut.setOk();
    }

    /** Pairs our part partCode with part netPartCode of corp netCorpNo. */
    public DataSet updateContrastPart(IHandle handle, DataRow headIn) throws DataValidateException {
        return contrast(handle, "t_contrast_part", "net_part_code_", headIn.getString("partCode"),
                headIn.getString("netCorpNo"), headIn.getString("netPartCode"));
    }

    /** Pairs our supplier supCode with supplier netSupCode of corp netCorpNo. */
    public DataSet updateContrastSup(IHandle handle, DataRow headIn) throws DataValidateException {
        return contrast(handle, "t_contrast_sup", "net_sup_code_", headIn.getString("supCode"),
                headIn.getString("netCorpNo"), headIn.getString("netSupCode"));
    }

    private static DataSet contrast(IHandle handle, String table, String netField, String code, String netCorpNo,
            String netCode) throws DataValidateException {
        // All three values must be non-empty; the first empty one stops the call before any
        // database read.
        DataValidateException.stopRun(Lang.as("代码不允许为空！"), "".equals(code));
        DataValidateException.stopRun(Lang.as("委托企业不允许为空！"), "".equals(netCorpNo));
        DataValidateException.stopRun(Lang.as("对照代码不允许为空！"), "".equals(netCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        // The lookup key is the local code plus the entrusting corp, so calling again for P01 and
        // the same corp edits the row found instead of adding one.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).eq("net_corp_no_", netCorpNo).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Code_", code);
            query.setValue("net_corp_no_", netCorpNo);
        } else
            query.edit();
        // The new code overwrites the old one: pairing P01 with A9 and later with A10 leaves A10.
        query.setValue(netField, netCode);
        query.post();
        return new DataSet().setOk();
    }
}
