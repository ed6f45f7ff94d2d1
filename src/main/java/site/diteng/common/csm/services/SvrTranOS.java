/*
 * Answers read-only queries on consignment sales, each scoped to the caller's corp by
 * handle.getCorpNo(). getReportData builds a print set. It takes one head row, joined to the
 * customer, the receiver and the customer's contrast code, and adds each line joined to its part
 * data with a few derived fields. searchOSToAB lists the effective sales of one customer with
 * filters and per-sale totals. searchOSDetail returns the lines of one effective sale, mapping
 * each warehouse part code to the customer's code. None of the methods writes, and they share no
 * state.
 */
package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;

/**
 * The cloud warehouse's consignment sales (委托销售单 OS, outbound_h/outbound_b): what it shipped to a
 * customer for an entrusting corp (status 1 effective); their print data, and the effective ones of a
 * customer for its purchase receipt.
 */
@Component
public class SvrTranOS implements IService {

    /** The print data of TBNo_: head with customer, addresses and names; lines with the part's data. */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // An empty number stops at once with a validation error, before any query runs.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select h.*,c.ShortName_ as cus_name_,c.Contact_ as contact_,c.Address_,c.Tel1_,c.SalesCode_,");
        head.add("r.ShortName_ as rec_name_,cc.net_cus_code_ as ERPCode_ from %s h", "outbound_h");
        head.add("left join %s c on c.CorpNo_=h.corp_no_ and c.Code_=h.cus_code_", "cusinfo");
        // The receiver join falls back to cus_code_ when rec_code_ is null, so rec_name_ is the
        // customer's own name when no receiver is set.
        head.add("left join %s r on r.CorpNo_=h.corp_no_ and r.Code_=ifnull(h.rec_code_,h.cus_code_)", "cusinfo");
        // ERPCode_ is the customer's code in the contrast table; it stays null when no pairing
        // exists.
        head.add("left join %s cc on cc.CorpNo_=h.corp_no_ and cc.Code_=h.cus_code_", "t_contrast_cus");
        head.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.tb_no_", tbNo).build();
        // Only one head row is read, since corp plus number picks a single sale.
        head.setMaximum(1);
        head.openReadonly();
        // An unknown number is refused here, so the rest of the method can read head.current()
        // without checking eof again.
        DataValidateException.stopRun(String.format(Lang.as("委托销售单 %s 不存在"), tbNo), head.eof());
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        h.copyValues(head.current());
        h.setValue("TelMobi_", head.getString("Tel1_"));
        // CusSalesName_ names the salesman kept on the customer record, while SalesName names the
        // sales_code_ stored on the sale itself.
        h.setValue("CusSalesName_", users.getName(head.getString("SalesCode_")));
        h.setValue("SalesName", users.getName(head.getString("sales_code_")));
        h.setValue("AppUser_", users.getName(head.getString("create_user_")));
        h.setValue("PrintUser_", handle.getSession().getUserName());
        h.setValue("corp_name_", new ReportOptions(handle).getCorpName());
        // The same remark_ goes into both HeadRemark and FootRemark, so the print layout can show
        // it at either end.
        h.setValue("HeadRemark", head.getString("remark_"));
        h.setValue("FootRemark", head.getString("remark_"));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select b.*,pi.OldCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.OutUP2_,pi.ListUP_,pi.DefaultCW_,pi.BoxNum_");
        body.add("from %s b", "outbound_b");
        body.add("left join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.part_code_", "PartInfo");
        body.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        // The lines come back in it_ order, which is the order they print in.
        body.add("order by b.it_");
        body.openReadonly();
        for (DataRow row : body) {
            // append() makes the new row current, so the setValue calls below fill that same row.
            dataOut.append().current().copyValues(row);
            dataOut.setValue("OriUP", row.getDouble("ori_up_"));
            dataOut.setValue("OriAmount", row.getDouble("ori_amount_"));
            // NewOriAmount_ prices the quantity at the part's OutUP2_, not at the line's own
            // price; for example, num_ 10 with OutUP2_ 3.5 gives 35.
            dataOut.setValue("NewOriAmount_", row.getDouble("num_") * row.getDouble("OutUP2_"));
            String cw = row.getString("cw_code_");
            String defaultCW = row.getString("DefaultCW_");
            // The line's slot is shown alone when the part has no default or the default is the
            // same slot, otherwise both are joined. For example, cw A1 with default B2 gives
            // "A1/B2", and with default A1 it gives "A1".
            dataOut.setValue("CWCodeAndDefaultCW",
                    "".equals(defaultCW) || defaultCW.equals(cw) ? cw : cw + "/" + defaultCW);
            // PackageNum_ is set only when BoxNum_ is positive, so a zero box size is never
            // divided by; for example, num_ 25 with BoxNum_ 10 gives 2.5.
            if (row.getDouble("BoxNum_") > 0)
                dataOut.setValue("PackageNum_", row.getDouble("num_") / row.getDouble("BoxNum_"));
        }
        return dataOut.setOk();
    }

    /**
     * The effective consignment sales to customer CusCode_ (TBNo_, "OS*" for the numbers starting with
     * OS; TBDate_From/To; FastMail_), with their totals, for its receipt.
     */
    public DataSet searchOSToAB(IHandle handle, DataRow headIn) throws DataValidateException {
        String cusCode = headIn.getString("CusCode_");
        // The customer is required, because every result is limited to that customer's sales.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.tb_no_ as TBNo_,h.tb_date_ as TBDate_,h.logistics_ as Logistics_,");
        query.add("h.fast_mail_ as FastMail_,h.remark_ as Remark_,sum(b.ori_amount_) as TOriAmount_");
        query.add("from %s h", "outbound_h");
        // A left join keeps a head that has no lines; its TOriAmount_ is then the SQL NULL of a
        // sum over no rows.
        query.add("left join %s b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "outbound_b");
        SqlWhere where = query.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.cus_code_", cusCode)
                .eq("h.status_", 1);
        String tbNo = headIn.getString("TBNo_");
        // A trailing * is dropped and the rest matched with LinkOptionEnum.Right, so "OS*" looks
        // for numbers starting with OS. An empty TBNo_ adds no number filter.
        if (tbNo.endsWith("*"))
            where.like("h.tb_no_", tbNo.substring(0, tbNo.length() - 1), LinkOptionEnum.Right);
        else if (!"".equals(tbNo))
            where.eq("h.tb_no_", tbNo);
        // The date range is applied only when TBDate_From is given, and TBDate_To is read as it
        // stands.
        if (headIn.hasValue("TBDate_From"))
            where.between("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("FastMail_"))
            where.eq("h.fast_mail_", headIn.getString("FastMail_"));
        where.build();
        // Grouping by tb_no_ turns the joined line rows back into one row per sale with its summed
        // amount, ordered by date and then by number.
        query.add("group by h.tb_no_ order by h.tb_date_,h.tb_no_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The lines of consignment sale TBNo_ to customer CusCode_: SupPart_ is the warehouse's part,
     * PartCode_ the customer's (paired in part_cus for corp CusCorpNo_, else the same code).
     */
    public DataSet searchOSDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // The upstream number is required; without it the query would return the lines of every
        // effective sale.
        DataValidateException.stopRun(Lang.as("上游单号不允许为空！"), "".equals(tbNo));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.corp_no_ as CorpNo_,b.tb_no_ as TBNo_,b.it_ as It_,b.part_code_ as SupPart_,");
        query.add("ifnull(pc.CusPart_,b.part_code_) as PartCode_,b.desc_ as Desc_,b.spec_ as Spec_,");
        query.add("b.unit_ as Unit_,b.num_ as Num_,b.spare_num_ as SpareNum_,b.ori_up_ as OriUP_,");
        query.add("b.ori_amount_ as OriAmount_,b.remark_ as Remark_,e.short_name_ as EntrustName_");
        query.add("from %s b", "outbound_b");
        // The inner join is needed so that the head's status and customer can filter the lines;
        // lines without a head are left out.
        query.add("inner join %s h on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "outbound_h");
        query.add("left join %s e on e.corp_no_=h.corp_no_ and e.code_=h.entrust_code_", "t_entrust_cus");
        // CusCorpNo_ is quoted into the join condition rather than the where clause. Unpaired
        // lines therefore stay in the result, and PartCode_ falls back to the warehouse
        // part_code_.
        query.add("left join %s pc on pc.CorpNo_=b.corp_no_ and pc.PartCode_=b.part_code_ and pc.CusCorpNo_=%s",
                "part_cus", SqlWhere.toSql(headIn.getString("CusCorpNo_")));
        SqlWhere where = query.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo)
                .eq("h.status_", 1);
        // The customer filter is optional here, unlike in searchOSToAB.
        if (headIn.hasValue("CusCode_"))
            where.eq("h.cus_code_", headIn.getString("CusCode_"));
        where.build();
        query.add("order by b.it_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
