/*
 * Reads the lines of a document, together with its partner, for one of three pages, and decides
 * each line's check type. It skips lines at or below 免检 and lines that already hold a registration
 * that is not voided. Each remaining line gets a status-0 registration, inserted inside one
 * transaction. The check type comes from the line's own QCType_ when the query selects that
 * column; otherwise it comes from the ISvrTranQC bean. The category is the corp's first code for
 * the matching standard. The messages returned tell "nothing needs checking" apart from
 * "everything is already sent".
 */
package site.diteng.common.make.service;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.qc.entity.QCCategoryCodeEntity.QCCategoryCodeStandard;

/**
 * Incoming quality check (送检) of a document's products: a check registration (table qc_check_registerh,
 * status_ 0 until checked, src_no_/src_it_ the document line) for each line whose product needs checking.
 */
@Component
public class SvrTranQC implements IService {

    /** The type that starts the numbers of check registrations. */
    private enum QCTB implements ITBConfig {
        /**
         * Passed to BuildTBNo.CreateOfTB to number each new registration.
         */
        IQC
    }

    /**
     * Registers for checking the lines of document TBNo_ of page FormId_ that need it (check type above 免检:
     * the line's QCType_ on a 进货单, the product's standard otherwise) and are not registered yet.
     */
    public DataSet createByTB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo))
            return new DataSet().setMessage("单号不允许为空").setError();
        String formId = headIn.getString("FormId_");
        MysqlQuery lines = new MysqlQuery(handle);
        // Every branch aliases its columns to the same names (partner_, it_, part_code_), so the
        // loop below reads all three documents alike. Only the TFrmTranAB branch selects qc_type_.
        switch (formId) {
        case "TFrmTranAB" -> {
            lines.add("select h.SupCode_ as partner_,b.It_ as it_,b.PartCode_ as part_code_,b.QCType_ as qc_type_");
            // The left join keeps a head that has no lines. Such a row has no it_ and is skipped
            // in the loop, but it still makes the eof check below treat the document as existing.
            lines.add("from %s h left join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H", "TranA2B");
            lines.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).build();
        }
        case "TFrmTranBC" -> {
            lines.add("select h.CusCode_ as partner_,b.It_ as it_,b.PartCode_ as part_code_");
            lines.add("from %s h left join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
            lines.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).build();
        }
        case "FrmTranRN" -> {
            lines.add("select h.sup_code_ as partner_,b.it_,b.part_code_");
            lines.add("from %s h left join %s b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "t_pur_receipth",
                    "t_pur_receiptb");
            lines.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.tb_no_", tbNo).build();
        }
        // An unsupported page returns before any query is opened.
        default -> {
            return new DataSet().setMessage(String.format("不支持的单别：%s", formId)).setError();
        }
        }
        lines.add("order by it_");
        lines.openReadonly();
        // An empty result means this corp has no head with that number.
        if (lines.eof())
            return new DataSet().setMessage(String.format("单号：%s 不存在，请确认", tbNo)).setError();

        // lines already registered (a voided registration, status_ -1, does not count)
        MysqlQuery registered = new MysqlQuery(handle);
        registered.add("select src_it_ from %s", "qc_check_registerh");
        // src_it_ is collected as strings, and each line's it_ is later read as a string for the
        // comparison.
        registered.addWhere().eq("corp_no_", handle.getCorpNo()).eq("src_no_", tbNo).neq("status_", -1).build();
        registered.openReadonly();
        Set<String> sent = new HashSet<>();
        while (registered.fetch())
            sent.add(registered.getString("src_it_"));

        ISvrTranQC standards = SpringBean.get(ISvrTranQC.class);
        // For example, TFrmTranAB gives AB and FrmTranRN gives RN.
        String tb = formId.substring(formId.length() - 2); // the document type the page name ends in
        DataSet dataOut = new DataSet();
        int toCheck = 0;
        try (Transaction tx = new Transaction(handle)) {
            while (lines.fetch()) {
                if (!lines.current().hasValue("it_"))
                    continue;
                int qcType;
                // exists tests whether the column was selected, not its value. On the AB page the
                // line's QCType_ therefore always decides, and the standards service is asked only
                // for the BC and RN pages.
                if (lines.current().exists("qc_type_"))
                    qcType = lines.getInt("qc_type_");
                else {
                    DataSet standard = standards.getStanderdQCType(handle, lines.getString("part_code_"), tb,
                            lines.getString("partner_"));
                    // A failed lookup, such as a product with no standard, counts as 免检, so that
                    // line is not registered.
                    qcType = standard.isOk() ? standard.head().getInt("QCType_") : QCType.免检.ordinal();
                }
                // Check types compare by ordinal, and only a type past 免检 needs a check.
                if (qcType <= QCType.免检.ordinal())
                    continue;
                // toCheck also counts lines that are already registered, which lets the messages
                // below tell the two empty outcomes apart.
                toCheck++;
                String it = lines.getString("it_");
                if (sent.contains(it))
                    continue;
                // Each line gets its own registration number.
                String qcNo = BuildTBNo.CreateOfTB(handle, QCTB.IQC);
                String category = category(handle, qcType);
                MysqlServer.execute("insert into qc_check_registerh (corp_no_,tb_no_,status_,category_code_,"
                        + "pass_num_,fail_num_,src_no_,src_it_) values (?,?,0,?,0,0,?,?)", handle.getCorpNo(), qcNo,
                        category, tbNo, it);
                dataOut.append().setValue("tb_no_", qcNo).setValue("src_it_", it).setValue("category_code_", category);
            }
            // The commit runs only after every line is processed; an exception inside the loop
            // leaves the block without it.
            tx.commit();
        }
        // Example: three lines, two of which need checks and both already registered. toCheck is 2
        // and dataOut is empty, so the second message is returned.
        if (toCheck == 0)
            return new DataSet().setMessage(String.format("单号：%s 没有需要送检的商品", tbNo)).setError();
        if (dataOut.size() == 0)
            return new DataSet().setMessage(String.format("单号：%s 的商品已全部送检", tbNo)).setError();
        return dataOut.setOk();
    }

    /** The corp's check category of the check type: 抽检 the AQL one, 全检 the full one; null when it has none. */
    private String category(IHandle handle, int qcType) {
        // Any check type other than 抽检 maps to the Full standard.
        QCCategoryCodeStandard standard = qcType == QCType.抽检.ordinal() ? QCCategoryCodeStandard.AQL
                : QCCategoryCodeStandard.Full;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select code_ from %s", "qc_category_code");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("standard_", standard.ordinal()).build();
        query.add("order by code_");
        // When the corp has several codes for the standard, the lowest one wins. When it has none,
        // null is returned, and that null is inserted as category_code_.
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? null : query.getString("code_");
    }
}
