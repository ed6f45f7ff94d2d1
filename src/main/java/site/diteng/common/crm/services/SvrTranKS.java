package site.diteng.common.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.crm.entity.CustomerComplaintHEntity.HandleStatusEnum;

/**
 * 客诉单 (table t_customer_complaint_h): a customer's complaint about a product (part_code_) of one of our
 * deliveries (src_no_), settled by a return (退料) or a replacement (补货) document (do_no_).
 */
@Component
public class SvrTranKS {

    /** The complaint tb_no_ as head. */
    public DataSet download(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        if ("".equals(tbNo))
            return new DataSet().setMessage(Lang.as("客诉单号不允许为空！"));
        MysqlQuery query = open(handle, tbNo);
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("客诉单 %s 不存在"), tbNo));
        DataSet dataOut = new DataSet();
        // All columns of the complaint go to the head; there are no detail rows.
        dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }

    /** Sets the handling status handle_status_ of complaint tb_no_ and the document do_no_ that settled it. */
    public DataSet modifyHandleStatus(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        // An empty tb_no_ is not stopped here; it finds no complaint and gets the not-found
        // message.
        MysqlQuery query = open(handle, tbNo);
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("客诉单 %s 不存在"), tbNo));
        HandleStatusEnum status = headIn.getEnum("handle_status_", HandleStatusEnum.class);
        query.edit();
        // The enum's position is stored, so reordering HandleStatusEnum changes what stored
        // numbers mean.
        query.setValue("handle_status_", status.ordinal());
        // Only a handled complaint keeps a settling document; any other status clears do_no_.
        query.setValue("do_no_", status == HandleStatusEnum.已处理 ? headIn.getString("do_no_") : "");
        query.setValue("update_user_", handle.getUserCode());
        query.setValue("update_time_", new Datetime());
        query.post();
        return new DataSet().setOk();
    }

    private MysqlQuery open(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_customer_complaint_h");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        // open, not openReadonly, because modifyHandleStatus edits the row.
        query.open();
        return query;
    }
}
