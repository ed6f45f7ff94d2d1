/*
 * Creates and manages outbound applies, holding stock for them until they ship. The creators
 * freezeStock and appendFromOE first run checkStock on every line, outside any transaction. They
 * then call appendApply inside one transaction, which takes a fresh OW number and writes the head
 * and its lines as a draft. The stock held is the sum of num_ over the lines of non-void applies
 * whose os_no_ is empty. Voiding an apply through updateStatus therefore frees its quantity for
 * later checks. modifyNum rewrites the lines of a draft, and updateStatus moves an apply between
 * statuses and keeps final_ on the head and lines in step. download, getReportData and
 * importFromOE only read.
 */
package site.diteng.common.csm.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * The cloud warehouse's outbound applies (出库申请单 OW, outbound_apply_h/outbound_apply_b): what an
 * entrusting corp (or the warehouse's own online order) asks to ship to a customer. Status 0 draft, 1
 * confirmed, -1 void; while a line is not shipped (os_no_ empty) its quantity is held (frozen) from the
 * warehouse's stock.
 */
@Component
public class SvrTranOW implements IService {

    /** The apply made for the sale origin_no_ (head with entrust, customer and totals, its lines). */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String originNo = headIn.getString("origin_no_");
        DataValidateException.stopRun(Lang.as("原单号不允许为空！"), "".equals(originNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select h.*,e.short_name_ as est_name_,c.ShortName_ as cus_name_ from %s h", "outbound_apply_h");
        head.add("left join %s e on e.corp_no_=h.corp_no_ and e.code_=h.entrust_code_", "t_entrust_cus");
        head.add("left join %s c on c.CorpNo_=h.corp_no_ and c.Code_=h.cus_code_", "cusinfo");
        // Void applies (status -1) are skipped, and ordering by UID_ descending with a maximum of
        // one picks the latest remaining apply for this sale.
        head.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.origin_no_", originNo).gt("h.status_", -1).build();
        head.add("order by h.UID_ desc");
        head.setMaximum(1);
        head.openReadonly();
        DataSet dataOut = new DataSet();
        // A sale with no apply gets an empty answer that is still OK, not an error.
        if (head.eof())
            return dataOut.setOk();
        dataOut.head().copyValues(head.current());

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select b.*,pi.Desc_,pi.Spec_,pi.Volume_,pi.Weight_,ps.Stock_ as stock_ from %s b", "outbound_apply_b");
        body.add("left join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.part_code_", "PartInfo");
        // stock_ is the part's current stock, shown next to each line so the caller can compare.
        body.add("left join %s ps on ps.CorpNo_=b.corp_no_ and ps.Code_=b.part_code_", "PartStock");
        body.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", head.getString("tb_no_")).build();
        body.add("order by b.it_");
        body.openReadonly();
        // The totals are summed here from the lines; for example, lines with num_ 3 and 5 and
        // amounts 30 and 50 give total_num_ 8 and total_amount_ 80.
        double totalNum = 0, totalAmount = 0;
        for (DataRow row : body) {
            dataOut.append().current().copyValues(row);
            totalNum += row.getDouble("num_");
            totalAmount += row.getDouble("ori_amount_");
        }
        dataOut.head().setValue("total_num_", totalNum);
        dataOut.head().setValue("total_amount_", totalAmount);
        return dataOut.setOk();
    }

    /** The print data of apply TBNo_: head with names and addresses, the lines. */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        // openHead only opens the query, so the eof check on the next line is what refuses an
        // unknown number.
        MysqlQuery head = openHead(handle, tbNo);
        DataValidateException.stopRun(String.format(Lang.as("出库申请单 %s 不存在"), tbNo), head.eof());
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        h.copyValues(head.current());
        // customer() answers an empty row for an unknown code, so a missing customer prints blank
        // names rather than failing.
        DataRow cus = customer(handle, head.getString("cus_code_"));
        // Without rec_code_ the receiver is the customer, and the contact, address and phone below
        // come from whichever row was chosen.
        DataRow rec = head.hasValue("rec_code_") ? customer(handle, head.getString("rec_code_")) : cus;
        h.setValue("cus_name_", cus.getString("ShortName_"));
        h.setValue("rec_name_", rec.getString("ShortName_"));
        h.setValue("contact_", rec.getString("Contact_"));
        h.setValue("Address_", rec.getString("Address_"));
        h.setValue("Tel1_", rec.getString("Tel1_"));
        h.setValue("corp_name_", new ReportOptions(handle).getCorpName());
        h.setValue("AppUser_", users.getName(head.getString("create_user_")));
        h.setValue("SalesName", users.getName(head.getString("sales_code_")));
        h.setValue("PrintUser_", handle.getSession().getUserName());
        h.setValue("HeadRemark", head.getString("remark_"));
        h.setValue("FootRemark", head.getString("remark_"));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "outbound_apply_b");
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        body.add("order by it_");
        body.openReadonly();
        for (DataRow row : body) {
            dataOut.append().current().copyValues(row);
            // The lowercase line fields are copied under the capitalised names the report reads.
            dataOut.setValue("Desc_", row.getString("desc_"));
            dataOut.setValue("Spec_", row.getString("spec_"));
            dataOut.setValue("Unit_", row.getString("unit_"));
        }
        return dataOut.setOk();
    }

    /**
     * Makes the apply of a sale of an entrusting corp from dataIn (head: entrust_code_, sales_code_,
     * cus_code_, rec_code_, wh_code_, origin_no_, dates, carrier...; lines from the part sync: part_code_,
     * net_part_code_, num_, prices), holding each line's quantity from the stock; answers head tb_no_.
     */
    public DataSet freezeStock(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // origin_no_ is required, because download and updateStatus find the apply again by this
        // number.
        DataValidateException.stopRun(Lang.as("原单号不允许为空！"), !headIn.hasValue("origin_no_"));
        DataValidateException.stopRun(Lang.as("出库明细不允许为空！"), dataIn.eof());
        // Every line is checked against free stock before anything is written, so a shortage stops
        // the call with nothing saved.
        for (DataRow row : dataIn)
            checkStock(handle, row.getString("part_code_"), row.getDouble("num_"));
        String tbNo;
        // The head and all lines are written in one transaction; if appendApply throws, the
        // transaction is closed without commit.
        try (Transaction tx = new Transaction(handle)) {
            tbNo = appendApply(handle, headIn, dataIn.records());
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // The caller's head is echoed back with the new tb_no_ added.
        dataOut.head().copyValues(headIn);
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /** The online order (OE) TBNo_ of the warehouse itself, as the data of its applies. */
    public DataSet importFromOE(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("在线订货单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranDEH");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("找不到单据 %s"), tbNo), head.eof());
        // Only an effective order (Status_ 1) may be turned into applies.
        DataValidateException.stopRun(Lang.as("在线订货单未生效，不允许抛转！"), head.getInt("Status_") != 1);

        MysqlQuery exists = new MysqlQuery(handle);
        exists.add("select tb_no_ from %s", "outbound_apply_h");
        // Any non-void apply already made from this order blocks a second import; voiding that
        // apply lifts the block.
        exists.addWhere().eq("corp_no_", handle.getCorpNo()).eq("origin_no_", tbNo).gt("status_", -1).build();
        exists.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("在线订货单 %s 已生成出库申请单 %s"), tbNo,
                exists.getString("tb_no_")), !exists.eof());

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select b.*,pi.Desc_,pi.Spec_,pi.Unit_ from %s b", "TranDEB");
        // The inner join to PartInfo leaves out order lines whose part has no record.
        body.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        body.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        body.add("order by b.It_");
        body.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        // The answer carries the order's head and its lines as they are, for the caller to assign
        // entrusting corps before appendFromOE.
        dataOut.appendDataSet(body);
        return dataOut.setOk();
    }

    /**
     * One apply for each entrusting corp (EntrustCode_) of the lines of an online order (head TBNo_,
     * CusCode_...); answers head tbNos, the numbers made, comma separated.
     */
    public DataSet appendFromOE(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("出库明细不允许为空！"), dataIn.eof());
        // A LinkedHashMap keeps the entrust codes in order of first appearance. For example, lines
        // of E1, E2, E1 give two applies, E1 with two lines then E2, and tbNos comes back in that
        // order.
        Map<String, List<DataRow>> groups = new LinkedHashMap<>();
        for (DataRow row : dataIn) {
            // Each line must name its entrusting corp, since that decides which apply it joins.
            DataValidateException.stopRun(
                    String.format(Lang.as("商品 %s 未指定所属企业，无法生成出库申请单"), row.getString("PartCode_")),
                    !row.hasValue("EntrustCode_"));
            // Stock is checked while grouping, so a shortage stops the call before the transaction
            // opens.
            checkStock(handle, row.getString("PartCode_"), row.getDouble("Num_"));
            // The order line's field names are mapped to the apply line's names that appendApply
            // reads.
            DataRow line = new DataRow();
            line.setValue("part_code_", row.getString("PartCode_"));
            line.setValue("desc_", row.getString("Desc_"));
            line.setValue("spec_", row.getString("Spec_"));
            line.setValue("unit_", row.getString("Unit_"));
            line.setValue("num_", row.getDouble("Num_"));
            line.setValue("spare_num_", row.getDouble("SpareNum_"));
            line.setValue("ori_up_", row.getDouble("OriUP_"));
            line.setValue("ori_amount_", row.getDouble("OriAmount_"));
            line.setValue("remark_", row.getString("Remark_"));
            groups.computeIfAbsent(row.getString("EntrustCode_"), key -> new ArrayList<>()).add(line);
        }
        List<String> tbNos = new ArrayList<>();
        // All applies are made in one transaction, so an unknown entrust code in a later group
        // commits none of them.
        try (Transaction tx = new Transaction(handle)) {
            for (var group : groups.entrySet()) {
                MysqlQuery entrust = new MysqlQuery(handle);
                entrust.add("select * from %s", "t_entrust_cus");
                entrust.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", group.getKey()).build();
                entrust.openReadonly();
                DataValidateException.stopRun(String.format(Lang.as("委托客户 %s 不存在"), group.getKey()),
                        entrust.eof());
                DataRow head = new DataRow();
                head.setValue("origin_no_", headIn.getString("TBNo_"));
                // net_corp_no_, sales_code_ and wh_code_ come from the entrusting corp's record,
                // and the customer, logistics and remark come from the order head.
                head.setValue("net_corp_no_", entrust.getString("net_corp_no_"));
                head.setValue("entrust_code_", group.getKey());
                head.setValue("sales_code_", entrust.getString("sales_code_"));
                head.setValue("wh_code_", entrust.getString("wh_code_"));
                head.setValue("cus_code_", headIn.getString("CusCode_"));
                // The order's customer is also the receiver.
                head.setValue("rec_code_", headIn.getString("CusCode_"));
                head.setValue("manage_no_", headIn.getString("ManageNo_"));
                head.setValue("logistics_", headIn.getString("Logistics_"));
                head.setValue("fast_mail_", headIn.getString("FastMail_"));
                head.setValue("remark_", headIn.getString("Remark_"));
                tbNos.add(appendApply(handle, head, group.getValue()));
            }
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tbNos", String.join(",", tbNos));
        return dataOut.setOk();
    }

    /**
     * Changes the quantities and prices of the draft apply made for order head TBNo_ to those of the
     * order's lines (by part); nothing when the order has no apply.
     */
    public DataSet modifyNum(IHandle handle, DataSet dataIn) throws DataValidateException {
        String originNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不能为空"), "".equals(originNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "outbound_apply_h");
        // Only a non-void apply made for this order is looked up; without one, the call ends with
        // nothing changed.
        head.addWhere().eq("corp_no_", handle.getCorpNo()).eq("origin_no_", originNo).gt("status_", -1).build();
        head.openReadonly();
        if (head.eof())
            return new DataSet().setOk();
        // Only a draft (status 0) may be changed; a confirmed apply must be taken back to draft
        // first through updateStatus.
        DataValidateException.stopRun(String.format(Lang.as("云仓订单 %s 已确认，不允许修改！"), head.getString("tb_no_")),
                head.getInt("status_") != 0);
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "outbound_apply_b");
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", head.getString("tb_no_")).build();
        // open() rather than openReadonly() is needed, because the located rows are edited and
        // posted.
        body.open();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                String partCode = row.getString("PartCode_");
                // A line is found by net_part_code_ first and then by part_code_. Order lines
                // matching neither are skipped, and apply lines not named in dataIn keep their
                // values.
                if (!body.locate("net_part_code_", partCode) && !body.locate("part_code_", partCode))
                    continue;
                body.edit();
                body.setValue("num_", row.getDouble("Num_"));
                body.setValue("spare_num_", row.getDouble("SpareNum_"));
                body.setValue("ori_up_", row.getDouble("OriUP_"));
                body.setValue("ori_amount_", row.getDouble("OriAmount_"));
                // Each post writes inside the open transaction, so a failure on a later line
                // commits none of the edits.
                body.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Moves the apply tb_no_ (else the one of sale origin_no_) to status_: 1 confirms a draft, 0 takes a
     * confirmed one back to draft, -1 voids it (its held stock is released); shipped applies stay.
     */
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "outbound_apply_h");
        // A given tb_no_ picks that apply whatever its status; otherwise origin_no_ is required
        // and only non-void applies are considered, the latest by UID_.
        var where = head.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("tb_no_"))
            where.eq("tb_no_", headIn.getString("tb_no_"));
        else {
            DataValidateException.stopRun(Lang.as("出库申请单号不允许为空！"), !headIn.hasValue("origin_no_"));
            where.eq("origin_no_", headIn.getString("origin_no_")).gt("status_", -1);
        }
        where.build();
        head.add("order by UID_ desc");
        head.setMaximum(1);
        // open() rather than openReadonly() is needed, because the head row is edited below.
        head.open();
        DataValidateException.stopRun(Lang.as("出库申请单不存在"), head.eof());
        String tbNo = head.getString("tb_no_");
        int oldStatus = head.getInt("status_");
        int status = headIn.getInt("status_");
        // A void apply can never change status again.
        DataValidateException.stopRun(String.format(Lang.as("出库申请单 %s 已作废"), tbNo), oldStatus == -1);
        // Confirming a confirmed apply and taking back a draft are refused; any other target
        // status is accepted as given.
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), status == 1 && oldStatus == 1);
        DataValidateException.stopRun(Lang.as("不可以重复撤消单据！"), status == 0 && oldStatus == 0);
        // Taking back (0) or voiding (-1) is refused once any line has an os_no_. When voiding
        // succeeds, checkStock's status filter stops counting the apply's lines, which frees their
        // stock.
        if (status != 1) {
            MysqlQuery shipped = new MysqlQuery(handle);
            shipped.add("select os_no_ from %s", "outbound_apply_b");
            // ifnull makes a null os_no_ count as empty, that is, not shipped.
            shipped.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).neq("ifnull(os_no_,'')", "")
                    .build();
            shipped.setMaximum(1);
            shipped.openReadonly();
            DataValidateException.stopRun(String.format(Lang.as("出库申请单 %s 已生成出库单 %s，不允许撤销或作废！"), tbNo,
                    shipped.getString("os_no_")), !shipped.eof());
        }
        try (Transaction tx = new Transaction(handle)) {
            head.edit();
            head.setValue("status_", status);
            // final_ is true only for a confirmed apply, and each line's final_ is set to the same
            // value.
            head.setValue("final_", status == 1);
            head.setValue("update_user_", handle.getUserCode());
            head.setValue("update_time_", new Datetime());
            head.post();
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "outbound_apply_b");
            body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
            body.open();
            // fetch() steps through every line of the apply, so none keeps the old final_.
            while (body.fetch()) {
                body.edit();
                body.setValue("final_", status == 1);
                body.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Inserts one draft apply and its lines under a fresh OW number and returns the number. It
     * needs an open transaction from the caller, so that the head and lines commit together.
     */
    private static String appendApply(IHandle handle, DataRow headIn, List<DataRow> lines) {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.OW);
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "outbound_apply_h");
        // A maximum of zero opens an empty result that only gives the table's columns for
        // append().
        head.setMaximum(0);
        head.open();
        head.append();
        for (String field : new String[] { "origin_no_", "net_corp_no_", "entrust_code_", "sales_code_", "cus_code_",
                "rec_code_", "wh_code_", "manage_no_", "logistics_", "fast_mail_", "freight_way_", "currency_",
                "remark_" }) {
            // Only the head fields the caller supplied are copied, so the others keep the table's
            // defaults.
            if (headIn.hasValue(field))
                head.setValue(field, headIn.getString(field));
        }
        head.setValue("corp_no_", handle.getCorpNo());
        head.setValue("tb_no_", tbNo);
        // A missing bill date or out date defaults to today, and a missing exchange rate defaults
        // to 1.
        head.setValue("tb_date_", headIn.hasValue("tb_date_") ? headIn.getFastDate("tb_date_") : new FastDate());
        head.setValue("out_date_", headIn.hasValue("out_date_") ? headIn.getFastDate("out_date_") : new FastDate());
        head.setValue("exrate_", headIn.hasValue("exrate_") ? headIn.getDouble("exrate_") : 1);
        head.setValue("tax_", headIn.getInt("tax_"));
        // Every new apply starts as an unconfirmed draft: status 0 and final_ false.
        head.setValue("status_", 0);
        head.setValue("final_", false);
        head.setValue("create_user_", handle.getUserCode());
        head.setValue("create_time_", new Datetime());
        head.setValue("update_user_", handle.getUserCode());
        head.setValue("update_time_", new Datetime());
        head.post();

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "outbound_apply_b");
        body.setMaximum(0);
        body.open();
        int it = 0;
        for (DataRow line : lines) {
            body.append();
            body.setValue("corp_no_", handle.getCorpNo());
            body.setValue("tb_no_", tbNo);
            // it_ numbers the lines from 1 in list order, and the reading methods sort lines by
            // it_.
            body.setValue("it_", ++it);
            // The text fields are written as strings and the quantity and price fields as doubles,
            // taken by name from each line.
            for (String field : new String[] { "part_code_", "net_part_code_", "desc_", "spec_", "unit_", "remark_" })
                body.setValue(field, line.getString(field));
            for (String field : new String[] { "num_", "spare_num_", "ori_up_", "ori_amount_" })
                body.setValue(field, line.getDouble(field));
            body.setValue("final_", false);
            body.post();
        }
        return tbNo;
    }

    /** The stock of the part less what the unshipped applies hold must cover num. */
    private static void checkStock(IHandle handle, String partCode, double num) throws DataValidateException {
        MysqlQuery stock = new MysqlQuery(handle);
        stock.add("select Stock_ from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        stock.openReadonly();
        MysqlQuery held = new MysqlQuery(handle);
        held.add("select sum(b.num_) as num_ from %s b", "outbound_apply_b");
        held.add("inner join %s h on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "outbound_apply_h");
        held.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.part_code_", partCode).gt("h.status_", -1)
                .eq("ifnull(b.os_no_,'')", "").build();
        held.openReadonly();
        // Free stock is Stock_ less what unshipped, non-void apply lines hold. For example, Stock_
        // 100 with 30 held leaves 70: a request for 70 passes and one for 80 is refused.
        double free = stock.getDouble("Stock_") - held.getDouble("num_");
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 可用库存 %s 不足 %s，无法冻结库存！"), partCode, free, num),
                free < num);
    }

    /**
     * Opens the apply head read-only and leaves the eof check to the caller.
     */
    private static MysqlQuery openHead(IHandle handle, String tbNo) {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "outbound_apply_h");
        head.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        head.openReadonly();
        return head;
    }

    /**
     * Answers the customer's record, or an empty row when the code is unknown, so callers can read
     * fields without a null check.
     */
    private static DataRow customer(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? new DataRow() : query.current();
    }
}
