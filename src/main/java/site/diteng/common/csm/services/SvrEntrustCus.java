package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The corps that entrust their goods to this cloud warehouse (委托客户, t_entrust_cus): each by its code_,
 * the entrusting corp net_corp_no_, its group (group_code_), the salesman and warehouse kept for it, and
 * its status_ (1 passed, 2 under review, 3 withdrawn).
 */
@Component
public class SvrEntrustCus implements IService {
    /**
     * updateStatus copies a field only when the row has it. status_, the user fields and the time
     * fields are set apart.
     */
    private static final String[] FIELDS = { "name_", "short_name_", "group_code_", "sales_code_", "wh_code_",
            "contact_", "mobile_", "tel1_", "email_", "currency_", "Area1_", "Area2_", "Area3_", "Area4_", "Address_",
            "remark_", "final_" };

    /** All entrusting corps of the warehouse. */
    public DataSet list(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_entrust_cus");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        query.add("order by code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** The entrusting corps of net_corp_no_ (and status_ when given). */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_entrust_cus");
        var where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        // Each filter applies only when given. With neither, this returns the same rows as list.
        if (headIn.hasValue("net_corp_no_"))
            where.eq("net_corp_no_", headIn.getString("net_corp_no_"));
        if (headIn.hasValue("status_"))
            where.eq("status_", headIn.getInt("status_"));
        where.build();
        query.add("order by code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** The entrusting corp code_; an error when there is none. */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("code_");
        DataValidateException.stopRun(Lang.as("委托客户代码不允许为空！"), "".equals(code));
        // open() loads every row of this warehouse with that code_. eof means the code is unknown
        // here.
        MysqlQuery query = open(handle, "code_", code);
        DataValidateException.stopRun(String.format(Lang.as("委托客户 %s 不存在"), code), query.eof());
        return new DataSet().appendDataSet(query).setOk();
    }

    /** The entrusting record of corp net_corp_no_ in status status_; an error when there is none. */
    public DataSet downloadByNetCorp(IHandle handle, DataRow headIn) throws DataValidateException {
        String netCorpNo = headIn.getString("net_corp_no_");
        DataValidateException.stopRun(Lang.as("委托企业不允许为空！"), "".equals(netCorpNo));
        // Reuses search, so status_ narrows the result when given. Several records of the corp may
        // come back.
        DataSet dataOut = search(handle, headIn);
        DataValidateException.stopRun(String.format(Lang.as("没有找到企业 %s 的委托记录"), netCorpNo), dataOut.eof());
        return dataOut;
    }

    /**
     * The entrusting corp that owns the part partCode: the corp whose part it was synced from
     * (t_contrast_part); an empty row when the part is the warehouse's own.
     */
    public DataSet getPartEntrust(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("partCode");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select e.* from %s cp", "t_contrast_part");
        // The inner join returns nothing for a part paired with a corp that has no entrusting
        // record. Such a part is treated like the warehouse's own.
        query.add("inner join %s e on e.corp_no_=cp.CorpNo_ and e.net_corp_no_=cp.net_corp_no_", "t_entrust_cus");
        query.addWhere().eq("cp.CorpNo_", handle.getCorpNo()).eq("cp.Code_", partCode).build();
        // status_=1 sorts as 1 ahead of 0 under desc, so a passed record wins over the others.
        query.add("order by e.status_=1 desc");
        query.setMaximum(1);
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        if (dataOut.eof())
            dataOut.append().setValue("code_", "").setValue("group_code_", "").setValue("short_name_", "");
        return dataOut.setOk();
    }

    /**
     * Each row moves an entrusting record to newStatus_ (else status_): the row code_, else the one of
     * net_corp_no_, which is added (code_ = net_corp_no_) when missing; the other fields given are kept.
     */
    public DataSet updateStatus(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty input is refused before the transaction starts.
        DataValidateException.stopRun(Lang.as("没有要更新的委托记录"), dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                // newStatus_ takes precedence over status_. With neither, the row's status_ value
                // is used.
                int status = row.hasValue("newStatus_") ? row.getInt("newStatus_") : row.getInt("status_");
                MysqlQuery query;
                // A given code_ must already exist and is never created. Only the net_corp_no_
                // path adds records.
                if (row.hasValue("code_")) {
                    query = open(handle, "code_", row.getString("code_"));
                    DataValidateException.stopRun(String.format(Lang.as("委托客户 %s 不存在"), row.getString("code_")),
                            query.eof());
                    query.edit();
                } else {
                    String netCorpNo = row.getString("net_corp_no_");
                    DataValidateException.stopRun(Lang.as("委托企业不允许为空！"), "".equals(netCorpNo));
                    query = open(handle, "net_corp_no_", netCorpNo);
                    // When several records share net_corp_no_, only the current (first) one is
                    // edited.
                    if (query.eof()) {
                        query.append();
                        query.setValue("corp_no_", handle.getCorpNo());
                        query.setValue("code_", netCorpNo);
                        query.setValue("net_corp_no_", netCorpNo);
                        // Creator fields are set only on a new record, so later updates keep them.
                        query.setValue("create_user_", handle.getUserCode());
                        query.setValue("create_time_", new Datetime());
                    } else
                        query.edit();
                }
                for (String field : FIELDS) {
                    if (row.exists(field))
                        query.setValue(field, row.getValue(field));
                }
                query.setValue("status_", status);
                query.setValue("update_user_", handle.getUserCode());
                query.setValue("update_time_", new Datetime());
                query.post();
            }
            // All rows are committed together. An error on any row throws before this, so earlier
            // rows of the call are not committed.
            tx.commit();
        }
        return new DataSet().setOk();
    }

    private static MysqlQuery open(IHandle handle, String field, String value) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_entrust_cus");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq(field, value).build();
        // Opened for editing rather than read-only, since callers edit or append on the result.
        query.open();
        return query;
    }
}
