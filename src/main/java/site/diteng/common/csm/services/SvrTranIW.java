package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The cloud warehouse's inbound applies (入库申请单 IW, inbound_apply_h/inbound_apply_b): goods an
 * entrusting corp sends in, each made from one of its purchase receipts (src_no_).
 */
@Component
public class SvrTranIW implements IService {

    /**
     * The inbound apply made from receipt src_no_ of corp netCorpNo: head with the entrust's and the
     * supplier's names, lines with quantity, unit, tally price (price_) and fee (amount_).
     */
    public DataSet searchIwByAb(IHandle handle, DataRow headIn) throws DataValidateException {
        String srcNo = headIn.getString("src_no_");
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), "".equals(srcNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select h.*,e.short_name_ as entrustName,s.ShortName_ as supName from %s h", "inbound_apply_h");
        head.add("left join %s e on e.corp_no_=h.corp_no_ and e.code_=h.entrust_code_", "t_entrust_cus");
        head.add("left join %s s on s.CorpNo_=h.corp_no_ and s.Code_=h.sup_code_", "supinfo");
        head.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.net_corp_no_", headIn.getString("netCorpNo"))
                .eq("h.src_no_", srcNo).gt("h.status_", -1).build();
        // When one receipt gave several applies, the newest (highest UID_) is returned.
        head.add("order by h.UID_ desc");
        head.setMaximum(1);
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("进货单 %s 没有入库申请单"), srcNo), head.eof());
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "inbound_apply_b");
        // Lines are read by the found apply's tb_no_, not by src_no_.
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", head.getString("tb_no_")).build();
        body.add("order by it_");
        body.openReadonly();
        dataOut.appendDataSet(body);
        return dataOut.setOk();
    }
}
