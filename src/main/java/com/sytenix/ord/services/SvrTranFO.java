/*
 * Manages forecast documents: a header row in tranfoh with its lines in tranfob, plus
 * material-analysis rows (TmaterialsEntity) keyed by document number and part code. append,
 * modify, deleteBody and importTranFO write headers and lines inside a Transaction, while search
 * and download read them and add user display names. update_status moves a document between void
 * (-1), draft (0) and effective (1). searchMaterials expands forecast lines through final bills of
 * material, creating any missing material rows. updateReqNum then edits their requested
 * quantities, and appendDA turns those rows into purchase documents and marks them converted.
 * searchPredictiveAnalysis compares per-part forecast totals with totals from two other document
 * types.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.google.common.util.concurrent.AtomicDouble;
import com.sytenix.ord.entity.TmaterialsEntity;
import com.sytenix.ord.entity.TranFOBEntity;
import com.sytenix.ord.entity.TranFOHEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DADefaultSupCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Spring component. Its one injected field is used only to turn user codes into display names in
 * search and download.
 */
@Component
public class SvrTranFO implements IService {
    /**
     * Resolves a user code to a display name through getName. It is called twice per returned row,
     * once for create_user_ and once for update_user_.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds one read-only select on tranfoh. It is always limited to the caller's corp and to a
     * creator. Each optional key that is present in headIn adds one more condition. Rows come back
     * ordered by tb_no_ then tb_date_.
     */
    @Description("查询预测单")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tranfoh");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // A partial match on the document number using the All link option, so a fragment of the
        // number is enough.
        if (headIn.hasValue("tb_no_")) {
            where.like("tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
        }
        // 单头日期
        if (headIn.hasValue("tb_date_from")) {
            where.between("tb_date_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
        }
        // 制单人可查看自己部门人员的所有单据
        if (ShowAllCus.isOn(handle) && headIn.hasValue("dept_code_")) {
            // 根据制单人查询
            where.eq("create_user_", headIn.getString("create_user_"));
        } else {
            // 默认查询自己的单据资料
            where.eq("create_user_", handle.getUserCode());
        }
        // 指定生效人员
        if (headIn.hasValue("update_user_")) {
            where.eq("update_user_", headIn.getString("update_user_"));
        }
        // 单据状态，小于 -1 时查询全部未作废的单据
        if (headIn.hasValue("status_")) {
            // Worked cases: status_ 1 or 0 gives an exact match, and so does -1, which lists only
            // voided documents. Any value of -2 or below switches to status_ > -1, which returns
            // both drafts (0) and effective documents (1).
            if (headIn.getInt("status_") > -2) {
                where.eq("status_", headIn.getInt("status_"));
            } else {
                where.gt("status_", -1);
            }
        }
        // Warehouse filter is an exact match on the header wh_code_. Line warehouses are not
        // consulted here.
        if (headIn.hasValue("wh_code_")) {
            where.eq("wh_code_", headIn.getString("wh_code_"));
        }
        // 隐藏历史资料
        Variant ADay = new Variant();
        // When the user option is on, it writes a day count into ADay. Documents dated before
        // today minus that many days are then excluded. For example, ADay 90 keeps only the last
        // 90 days.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            where.gte("tb_date_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()));
        }
        // Management number uses the same partial match as the document number.
        if (headIn.hasValue("manage_no_")) {
            where.like("manage_no_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        // The default cap is 500 rows. A caller-supplied MaxRecord_ replaces it without any range
        // check.
        int maxRecord = 500;
        if (headIn.hasValue("MaxRecord_"))
            maxRecord = headIn.getInt("MaxRecord_");
        query.setMaximum(maxRecord);
        query.add("order by tb_no_,tb_date_");
        // The query is opened read-only and then walked row by row, only to attach display-name
        // columns to the rows it returns.
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            // A user code that is empty or unknown goes to userList.getName unchanged, so the name
            // column holds whatever that lookup yields for it.
            String updateUser = query.getString("update_user_");
            String createUser = query.getString("create_user_");
            query.setValue("update_name_", userList.getName(updateUser));
            query.setValue("create_name_", userList.getName(createUser));
        }
        // The query itself is the result dataset, marked OK.
        return query.setOk();
    }

    /**
     * Loads one document for editing or display. The header comes from TranFOHEntity and throws
     * WorkingException when absent. All lines come from TranFOBEntity. The header is copied into
     * the head of the line dataset, so one DataSet carries both.
     */
    @Description("查询预测单")
    @DataValidate(value = "tb_no_", name = "单号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("tb_no_");

        // The header is read from the entity's dataset as a plain DataRow, so only its values are
        // copied, not the entity.
        DataRow head = EntityOne.open(handle, TranFOHEntity.class, tbNo).isEmptyThrow(
                () -> new WorkingException(String.format(Lang.as("没有找到预测单 %s"), tbNo))).dataSet().current();
        // disableStorage is applied before the rows are altered below, so the added output columns
        // are treated as presentation data on this dataset.
        DataSet dataOut = EntityMany.open(handle, TranFOBEntity.class, tbNo).dataSet().disableStorage();
        dataOut.head().copyValues(head);
        dataOut.head().setValue("update_name_", userList.getName(dataOut.head().getString("update_user_")))
                .setValue("create_name_", userList.getName(dataOut.head().getString("create_user_")));

        // Collects every line's part code, duplicates included, for a single IN lookup against
        // PartInfo.
        List<String> partCodes = dataOut.records().stream()
                .map(item -> item.getString("part_code_")).toList();
        // With no lines, the PartInfo query is skipped and an empty body with the header is
        // returned.
        if (!partCodes.isEmpty()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,BomLevel_ from %s", "PartInfo");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.in("Code_", partCodes);
            where.build();
            query.openReadonly();

            dataOut.first();
            while (dataOut.fetch()) {
                // Each line also gets PartCode_ and Status_ copies of part_code_ and status_, so
                // the rows carry both spellings of those columns.
                dataOut.setValue("PartCode_", dataOut.getString("part_code_"));
                dataOut.setValue("Status_", dataOut.getString("status_"));
                // Lines whose part is missing from PartInfo keep no BomLevel_ value. Every other
                // line gets the part's BomLevel_ as text.
                if (query.locate("Code_", dataOut.getString("PartCode_"))) {
                    dataOut.setValue("BomLevel_", query.getString("BomLevel_"));
                }
            }
        }

        return dataOut.setOk();
    }

    /**
     * Creates a new draft document in one transaction. A fresh FO number is generated, the header
     * is inserted with today's date, status 0 and final_ false, and every input row becomes a
     * line. The caller gets the input dataset back with the new number in its head.
     */
    @Description("新增预测单")
    public DataSet append(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        try (Transaction tx = new Transaction(handle)) {
            // The number is generated first. The existence check on the next line throws if a
            // header with that number is already stored.
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.FO);

            // The warehouse control mode decides two things: whether the header keeps the caller's
            // wh_code_, and whether each line uses its own cw_code_ or the header's code.
            TWHControl whs = TWHControl.getWHControl(handle);
            EntityOne<TranFOHEntity> entityH = EntityOne.open(handle, TranFOHEntity.class, tbNo).isPresentThrow(() -> new WorkingException(String.format(Lang.as("预测单号 %s 已存在！"), tbNo)));
            entityH.orElseInsert(item -> {
                item.setTb_no_(tbNo);
                item.setTb_date_(new FastDate());
                item.setStatus_(0);
                item.setFinal_(false);
                item.setWh_code_(headIn.getString("wh_code_"));
                // In whcNone mode the caller's warehouse is overwritten with the localized fixed
                // warehouse label. The non-empty check below therefore always passes in that mode.
                if (whs.equals(TWHControl.whcNone)) {
                    item.setWh_code_(Lang.as("仓库"));
                }
            });
            var foEntity = entityH.get();
            String whCode = foEntity.getWh_code_();
            // 仓别不允许为空
            DataValidateException.stopRun(Lang.as("仓别不允许为空"), Utils.isEmpty(whCode));

            // Opens the (empty) line set for the new number. Inserts through entityB are tied to
            // tbNo.
            EntityMany<TranFOBEntity> entityB = EntityMany.open(handle, TranFOBEntity.class, tbNo);
            // 单身新增不允许超过500行
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            // The 500-line limit is checked after the header insert but before any line, and a
            // failure there leaves tx.commit unreached.
            dataIn.first();
            while (dataIn.fetch()) {
                // whcBody takes each line's own trimmed cw_code_. whcNone and whcHead copy the
                // header warehouse onto every line.
                String tmp = whs == TWHControl.whcBody ? dataIn.getString("cw_code_").trim() : whCode;
                // 仓别不允许为空
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), Utils.isEmpty(whCode));
                entityB.insert(item -> {
                    item.setTb_no_(tbNo);
                    // it_ is stored exactly as supplied. Sequence numbers are neither generated
                    // nor checked for duplicates here, and sum_num_ on the header is left as
                    // inserted.
                    item.setIt_(dataIn.getInt("it_"));
                    item.setPart_code_(dataIn.getString("part_code_"));
                    item.setDesc_(dataIn.getString("desc_"));
                    item.setSpec_(dataIn.getString("spec_"));
                    item.setUnit_(dataIn.getString("unit_"));
                    item.setNum_(dataIn.getDouble("num_"));
                    item.setCur_stock_(dataIn.getDouble("cur_stock_"));
                    item.setRemark_(dataIn.getString("remark_"));
                    item.setFinal_(dataIn.getBoolean("final_"));
                    item.setCw_code_(tmp);
                });
            }
            // The generated number is written into the caller's own head row, and that same
            // dataset is returned as the result.
            dataIn.head().setValue("tb_no_", tbNo);
            tx.commit();
            return dataIn.setOk();
        }
    }

    /**
     * Saves an edited draft. It checks the caller's final_ flag, the 500-line limit, that the
     * document exists, and that its stored status is not 1. It then resolves the warehouse and, in
     * one transaction, rewrites the header and reconciles stored lines against input rows by it_.
     */
    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s 不允许为空")
    public boolean modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        // This rejects input whose head says final_ is true. The stored status is checked
        // separately below, so both must allow the edit.
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("final_"));
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
        EntityOne<TranFOHEntity> foHead = EntityOne.open(handle, TranFOHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        TranFOHEntity foHeadEntity = foHead.get();
        // 单据已经确认不允许修改
        DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), foHeadEntity.getStatus_() == 1);
        // The warehouse code is set conditionally but must be read inside lambdas, which Java only
        // allows for effectively final locals. That is why it sits in an AtomicReference holder.
        AtomicReference<String> whCode = new AtomicReference<>();
        if (headIn.hasValue("wh_code_")) {
            whCode.set(headIn.getString("wh_code_"));
        }
        TWHControl whs = TWHControl.getWHControl(handle);
        // In whcNone mode the fixed warehouse label replaces any caller value, exactly as in
        // append.
        if (whs == TWHControl.whcNone) {
            whCode.set(Lang.as("仓库"));
        }
        // 仓别不允许为空
        DataValidateException.stopRun(Lang.as("仓别不允许为空"), Utils.isEmpty(whCode.get()));
        try (Transaction tx = new Transaction(handle)) {
            // 单头
            foHead.update(item -> {
                item.setManage_no_(headIn.getString("manage_no_"));
                item.setRemark_(headIn.getString("remark_"));
                // tb_date_ and to_da_ change only when supplied. manage_no_ and remark_ are always
                // overwritten, even with empty input.
                if (headIn.hasValue("tb_date_")) {
                    item.setTb_date_(headIn.getDatetime("tb_date_"));
                }
                if (headIn.hasValue("to_da_")) {
                    item.setTo_da_(headIn.getInt("to_da_"));
                }
                // The total is summed over all lines, starting from the first.
                double sumNum = 0d;
                // Worked example: input lines with num_ 3, 5 and 2.5 give sum_num_ 10.5. An empty
                // input leaves it at 0.
                dataIn.first();
                if (!dataIn.eof()) {
                    while (dataIn.fetch()) {
                        sumNum = sumNum + dataIn.getDouble("num_");
                    }
                }
                item.setSum_num_(sumNum);
                item.setWh_code_(whCode.get());
                // Any successful save returns the document to draft: status 0, final_ false.
                item.setStatus_(0);
                item.setFinal_(false);
            });
            // 读取单身资料
            var foBody = EntityMany.open(handle, TranFOBEntity.class, tbNo);
            // The entity's backing dataset is used only to test, by it_, whether an input row
            // already exists as a stored line.
            var foDataSet = foBody.dataSet();

            // 删除已不存在的单身记录
            foBody.deleteIf(item -> !dataIn.locate("it_", item.getIt_()));
            // 插入或修改单身记录
            dataIn.first();
            // Worked example: stored it_ 1, 2, 3 and input it_ 1, 3, 4. The deleteIf above removes
            // 2, this loop updates 1 and 3, and it inserts 4.
            while (dataIn.fetch()) {
                // The same per-mode warehouse choice as append: the line's trimmed cw_code_ under
                // whcBody, otherwise the header code.
                String bCWCode = whs == TWHControl.whcBody ? dataIn.getString("cw_code_").trim() : whCode.get();
                // 单身仓别不允许为空
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), Utils.isEmpty(whCode.get()));
                // The current input row is captured once, so the insert and update lambdas read a
                // fixed row rather than the moving cursor.
                var row = dataIn.current();
                int it = row.getInt("it_");
                // No stored line has this it_, so a new line is inserted. Its cur_stock_ is taken
                // from the caller rather than recomputed.
                if (!foDataSet.locate("it_", it)) {
                    // 新增
                    foBody.insert(item -> {
                        item.setTb_no_(tbNo);
                        item.setIt_(it);
                        item.setPart_code_(row.getString("part_code_"));
                        item.setDesc_(row.getString("desc_"));
                        item.setSpec_(row.getString("spec_"));
                        item.setUnit_(row.getString("unit_"));
                        item.setNum_(row.getDouble("num_"));
                        item.setNext_num_(row.getDouble("next_num_"));
                        item.setNnext_num_(row.getDouble("nnext_num_"));
                        item.setCur_stock_(row.getDouble("cur_stock_"));
                        item.setCw_code_(bCWCode);
                        item.setFinal_(row.getBoolean("final_"));

                    });
                } else {
                    // 修改
                    foBody.updateAll(item -> {
                        // updateAll visits every stored line. Only the line whose it_ equals this
                        // input's it_ is changed.
                        if (it == item.getIt_()) {
                            item.setPart_code_(row.getString("part_code_"));
                            item.setDesc_(row.getString("desc_"));
                            item.setSpec_(row.getString("spec_"));
                            item.setUnit_(row.getString("unit_"));
                            item.setNum_(row.getDouble("num_"));
                            item.setNext_num_(row.getDouble("next_num_"));
                            item.setNnext_num_(row.getDouble("nnext_num_"));
                            item.setRemark_(row.getString("remark_"));
                            // Stock is refreshed only when the line's warehouse actually changes.
                            // With warehouse management on, it is that warehouse's stock;
                            // otherwise it is the corp-wide total for the part.
                            if (!item.getCw_code_().equals(bCWCode)) {
                                String partCode = item.getPart_code_();
                                double stockNum = 0d;
                                if (EnableWHManage.isOn(handle)) {
                                    stockNum = GetStockDetail.getStockNum(handle, partCode, bCWCode);
                                } else {
                                    stockNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode);
                                }
                                item.setCw_code_(bCWCode);
                                item.setCur_stock_(stockNum);
                            }
                        }
                    });
                }
            }
            // Commits the header and all line deletes, inserts and updates together.
            tx.commit();
        }
        return true;
    }

    /**
     * Removes one line by it_ using existing methods. download loads the whole document, the
     * matching row is dropped, the remaining rows are renumbered 1..n, and modify saves the
     * result. Because modify rejects a head whose final_ is true and a stored status of 1, this
     * only succeeds on editable documents.
     */
    @Description("删除单身")
    @DataValidates({@DataValidate(value = "tb_no_", name = "单号", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "单序", message = "%s 不能为空")})
    public boolean deleteBody(IHandle handle, DataRow headIn) throws DataException {
        // it_ is read as text. locate compares it against the numeric it_ column of the downloaded
        // rows.
        String it = headIn.getString("it_");
        String tbNo = headIn.getString("tb_no_");
        /// 下载资料
        DataSet dataOut = this.download(handle, DataRow.of("tb_no_", tbNo));
        /// 删除单身
        dataOut.first();
        while (dataOut.fetch()) {
            // Drops the row whose it_ matches the requested one from the downloaded dataset before
            // saving.
            if (dataOut.locate("it_", it))
                dataOut.delete();
        }
        ///重新排序
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("it_", dataOut.recNo());
        }
        /// 保存
        if (this.modify(handle, dataOut)) {
            return true;
        }
        return false;
    }

    /**
     * Changes a document's status. -1 voids, 0 returns an effective document to draft, and 1 makes
     * a draft effective. Any other value throws WorkingException. The header must exist, and the
     * line set is opened once and handed to the chosen step.
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws DataException {
        int status = headIn.getInt("status_");
        String tbNo = headIn.getString("tb_no_");
        EntityOne<TranFOHEntity> entityH = EntityOne.open(handle, TranFOHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<TranFOBEntity> entityB = EntityMany.open(handle, TranFOBEntity.class, tbNo);
        // 单据状态：-1 作废  0 草稿 已保存未生效 1 已生效
        boolean z = switch (status) {
            case -1 -> UpdateStatus3(handle, entityH, entityB, tbNo);
            case 0 -> UpdateStatus0(handle, entityH, entityB, tbNo);
            case 1 -> UpdateStatus1(handle, entityH, entityB, tbNo);
            default -> throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
        };
        return z;
    }

    // 草稿状态
    private boolean UpdateStatus0(IHandle handle, EntityOne<TranFOHEntity> entityH, EntityMany<TranFOBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        // Undo of an effective document. It needs cancel rights on the sell.order.wholesale
        // passport, and it refuses documents that are already draft, voided, or converted to
        // purchase. It then clears final_ on every line, the header and the material-analysis
        // rows, and logs the action.
        var foHEntity = entityH.get();
        // 撤销权限
        PassportRecord ps = new PassportRecord(handle, "sell.order.wholesale");
        DataValidateException.stopRun(Lang.as("您没有预测订单的撤销权限，不允许撤销单据！"), !ps.isCancel());

        if (foHEntity.getStatus_() == 0) {
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        }
        if (foHEntity.getStatus_() == -1) {
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), foHEntity.getUpdate_time_(), foHEntity.getUpdate_user_()));
        }
        // to_da_ 1 marks a document already turned into purchase orders. Undo is blocked so
        // material rows stay consistent with those purchases.
        if (foHEntity.getTo_da_() == 1) {
            throw new WorkingException(Lang.as("此单据已转采购单，不允许撤销！"));
        }

        // Each line is posted on its own as final_ is cleared.
        for (TranFOBEntity tranFOBEntity : entityB) {
            tranFOBEntity.setFinal_(false);
            tranFOBEntity.post();
        }
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        // Material-analysis rows are found by document number alone. All of them lose final_ when
        // any exist.
        EntityMany<TmaterialsEntity> entityTmaterials = EntityMany.open(handle, TmaterialsEntity.class, (Consumer<SqlWhere>) where -> where.eq("tb_no_", foHEntity.getTb_no_()));
        if (entityTmaterials.isPresent()) {
            entityTmaterials.updateAll(item -> item.setFinal_(false));
        }

        // 记录日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的预测订单 %s"), handle.getSession().getUserName(), tbNo);
        // The action is written to the one-year history log with the session user's name and the
        // document number.
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 生效状态
    private boolean UpdateStatus1(IHandle handle, EntityOne<TranFOHEntity> entityH, EntityMany<TranFOBEntity> entityB, String tbNo) throws DataException {
        // Makes a draft effective. It checks finish rights and that the date is not in a future
        // month. It refuses effective or voided documents and documents with no lines, sets line
        // warehouses according to the control mode, totals the line quantities, then marks lines
        // and header final with status 1.
        var foHEntity = entityH.get();
        var ps = new PassportRecord(handle, "sell.order.wholesale");
        DataValidateException.stopRun(Lang.as("您没有预测订单的生效权限，不允许生效单据！"), !ps.isFinish());

        // Only month starts are compared. A document dated any day of next month is refused, while
        // one dated the last day of the current month passes.
        if (foHEntity.getTb_date_().toMonthBof().after(new Datetime().toMonthBof()))
            throw new WorkingException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), foHEntity.getTb_date_()));
        if (foHEntity.getStatus_() == 1) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        }
        if (foHEntity.getStatus_() == -1) {
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));
        }
        TWHControl whs = TWHControl.getWHControl(handle);
        // Optionally restamps the document date to today and, in whcNone mode, forces the fixed
        // warehouse label. This header update runs before the empty-line check below.
        entityH.update(item -> {
            // 自动更新单据日期为当前日期
            if (UpdateTBDateToEffectiveDate.isOn(handle)) {
                item.setTb_date_(new FastDate());
            }
            if (whs.equals(TWHControl.whcNone)) {
                item.setWh_code_(Lang.as("仓库"));
            }
        });
        // 判断单据的单身数量
        if (entityB.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("%s单身记录为空，不允许确认单据！"), tbNo));
        }
        // 判断单据的仓别
        String WHCode = foHEntity.getWh_code_();
        if (Utils.isEmpty(WHCode)) {
            throw new WorkingException(Lang.as("仓别不允许为空"));
        }
        // The total is accumulated in the loop and read later inside a lambda. A mutable
        // AtomicDouble holder gets around Java's effectively-final rule for captured variables.
        AtomicDouble sumNum = new AtomicDouble(0d);
        for (TranFOBEntity item : entityB) {
            // whcNone and whcHead copy the header warehouse onto every line. whcBody leaves line
            // warehouses as stored but requires each to be non-empty.
            switch (whs) {
                case whcNone:
                case whcHead:
                    item.setCw_code_(WHCode);
                    break;
                case whcBody:
                    if (Utils.isEmpty(item.getCw_code_())) {
                        throw new WorkingException(Lang.as("仓别不允许为空"));
                    }
                    break;
                default:
                    break;
            }
            // Worked example: lines of 4, 6 and 0.5 give sum_num_ 10.5, which replaces whatever
            // total the header held before.
            sumNum.addAndGet(item.getNum_());
            item.setFinal_(true);
            item.post();
        }

        // 更新主数据
        entityH.update(item -> {
            // The header is written last, so status 1 is only reached after every line has been
            // posted as final.
            item.setStatus_(1);
            item.setFinal_(true);
            item.setSum_num_(sumNum.get());
        });

        // 记录日志
        String logStr = String.format(Lang.as("%s 确认了草稿状态的预测订单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, logStr);
        return true;
    }

    // 作废
    private boolean UpdateStatus3(IHandle handle, EntityOne<TranFOHEntity> entityH, EntityMany<TranFOBEntity> entityB, String tbNo) throws DataException {
        // Voids a draft. It needs recycle rights, refuses a document already voided or marked
        // final_, and changes only the header status to -1. Lines and material rows are left as
        // they are.
        TranFOHEntity tranFOHEntity = entityH.get();
        PassportRecord ps = new PassportRecord(handle, "sell.order.wholesale");
        DataValidateException.stopRun(Lang.as("您没有预测订单作废权限，不允许作废！"), !ps.isRecycle());

        if (tranFOHEntity.getStatus_() == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }

        // An effective document has to be undone to draft first. Only after that can it be voided
        // here.
        if (tranFOHEntity.getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        ///单头
        entityH.update(item -> item.setStatus_(-1));
        //记录日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的预测订单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Imports one spreadsheet row per call. It validates the warehouse and the part, then, in one
     * transaction, creates or extends the header and merges the row into the line with the same
     * part code, or adds a new line. The affected line's UID_ and the document number are
     * returned.
     */
    @Description("Excel导入")
    @DataValidates({@DataValidate(value = "tb_no_", name = "单号", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "单序", message = "%s 不能为空"),
            @DataValidate(value = "part_code_", name = "料号", message = "%s 不能为空"),
            @DataValidate(value = "num_", name = "预测数量", message = "%s 不能为空")})
    public DataSet importTranFO(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("tb_no_");
        String partCode = headIn.getString("part_code_");
        double num = headIn.getDouble("num_");
        // The holder gives lambdas a readable warehouse value. It is replaced either by the
        // caller's cw_code_, after that warehouse is confirmed to exist, or by the corp default
        // warehouse.
        AtomicReference<String> cwCode = new AtomicReference<>(Lang.as("仓库"));
        if (headIn.hasValue("cw_code_")) {
            cwCode.set(headIn.getString("cw_code_"));
            // The local call throws on service failure through elseThrow. An empty result means no
            // warehouse with that code.
            var stockCW = CsmServices.TAppStockCW.Download.callLocal(handle, DataRow.of("CWCode_", cwCode.get())).elseThrow();
            if (stockCW.eof()) {
                throw new WorkingException(String.format(Lang.as("仓库 %s 不存在"), cwCode.get()));
            }
        } else {
            cwCode.set(DefaultCWCode.getString(handle));
        }
        // Looks up the part for this document type and warehouse. Its first row supplies the
        // description, spec, unit and stock used when a new line is created.
        DataSet dsPart = StockServices.TAppPartStock.SelectProduct.callLocal(handle, DataRow.of("TB_", TBType.FO.name(), "PartCode_", partCode, "CWCode_", cwCode.get())).elseThrow();
        //判断是否存在指定料号，存在返回相应资料
        if (dsPart.eof()) {
            throw new WorkingException(String.format(Lang.as("根据商品编号 %s 找不到对应商品, 请检查"), partCode));
        }
        try (Transaction tx = new Transaction(handle)) {
            // An existing header gets an optional new date and remark, and its total grows by this
            // row's num_. Its warehouse is left unchanged.
            EntityOne.open(handle, TranFOHEntity.class, tbNo).update(item -> {
                if (headIn.hasValue("tb_date_")) {
                    item.setTb_date_(headIn.getFastDate("tb_date_"));
                }
                if (headIn.hasValue("HRemark_")) {
                    item.setRemark_(headIn.getString("HRemark_"));
                }
                // Worked example: sum_num_ 10 with an imported num_ of 4 becomes 14.
                item.setSum_num_(item.getSum_num_() + headIn.getDouble("num_"));
            }).orElseInsert(item -> {
                item.setTb_no_(tbNo);
                // A newly created header starts as draft with to_da_ 0, using the resolved
                // warehouse and this row's quantity as its total.
                item.setTb_date_(headIn.hasValue("tb_date_") ? headIn.getFastDate("tb_date_") : new FastDate());
                item.setRemark_(headIn.getString("HRemark_"));
                item.setWh_code_(cwCode.get());
                item.setSum_num_(num);
                item.setStatus_(0);
                item.setFinal_(false);
                item.setTo_da_(0);
            });

            // Lines are matched by document number and part code, so importing the same part twice
            // merges the rows. Num 5 followed by num 3 leaves one line with 8, and next_num_ and
            // nnext_num_ add up the same way.
            TranFOBEntity tranFOBEntity = EntityOne.open(handle, TranFOBEntity.class, where -> where.eq("tb_no_", tbNo)
                            .eq("part_code_", partCode)).update(item -> {
                        item.setNum_(item.getNum_() + headIn.getDouble("num_"));
                        item.setNext_num_(item.getNext_num_() + headIn.getDouble("next_num_"));
                        item.setNnext_num_(item.getNnext_num_() + headIn.getDouble("nnext_num_"));
                    })
                    .orElseInsert(item -> {
                        item.setTb_no_(tbNo);
                        // A new line takes the highest stored it_ plus one. Existing 1, 2, 5 give
                        // 6, and an empty document gives 1.
                        EntityMany<TranFOBEntity> queryIt = EntityMany.open(handle, TranFOBEntity.class, tbNo);
                        int maxIt = 1;
                        if (queryIt.isPresent()) {
                            maxIt = queryIt.stream().mapToInt(TranFOBEntity::getIt_).max().getAsInt() + 1;
                        }
                        item.setIt_(maxIt);
                        item.setPart_code_(partCode);
                        item.setDesc_(dsPart.getString("Desc_"));
                        item.setSpec_(dsPart.getString("Spec_"));
                        item.setUnit_(dsPart.getString("Unit_"));
                        item.setCur_stock_(dsPart.getDouble("Stock_"));
                        item.setCw_code_(cwCode.get());
                        item.setNum_(num);
                        item.setNext_num_(headIn.getDouble("next_num_"));
                        item.setNnext_num_(headIn.getDouble("nnext_num_"));
                        item.setFinal_(false);
                        item.setRemark_(headIn.getString("BRemark_"));
                    });
            // UID_ identifies whichever line was updated or inserted.
            dataOut.head().setValue("UID_", tranFOBEntity.getUID_());
            tx.commit();
        }
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Material analysis for one forecast document. It requires tbNo, loads the stored material
     * rows into a map by part code, and lets openBomList fill the output through a recursive BOM
     * expansion. The result is then filtered by levelStatus_.
     */
    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException,
            PartNotFindException {
        String foNo = headIn.getString("tbNo");
        DataValidateException.stopRun(Lang.as("预测单号不允许为空！"), Utils.isEmpty(foNo));
        DataSet dataSet = new DataSet();
        EntityMany<TmaterialsEntity> entitys = EntityMany.open(handle, TmaterialsEntity.class, (Consumer<SqlWhere>) where -> where.eq("tb_no_", headIn.getString("tbNo")));
        // The map is shared with every recursive call. Parts added during expansion are put into
        // it, so each part gets at most one new material row per run.
        Map<String, TmaterialsEntity> map = entitys.map(TmaterialsEntity::getPart_code_);
        openBomList(handle, headIn, dataSet, entitys, map);

        int status = headIn.getInt("levelStatus_");
        dataSet.first();
        // With levelStatus_ 0 or below, nothing is filtered. Value 1 removes rows with BomLevel_
        // above 0, keeping parts without their own BOM, and value 2 removes rows with BomLevel_ 0.
        while (status > 0 && dataSet.fetch()) {
            if (status == 1 && dataSet.getInt("BomLevel_") > 0) {
                dataSet.delete();
            }
            if (status == 2 && dataSet.getInt("BomLevel_") == 0) {
                dataSet.delete();
            }
        }
        return dataSet.setState(1);
    }

    /**
     * Expands one level into dataSet. Without part_code_ in headIn, the level is the document's
     * forecast lines; with one, it is that part's final BOM children scaled by the parent
     * quantities. Each part either adds an output row or, in material mode, merges into an
     * existing row. The method then sets requirement columns, ensures a material row exists, and
     * recurses.
     */
    private boolean openBomList(IHandle handle, DataRow headIn, DataSet dataSet
            , EntityMany<TmaterialsEntity> entitys, Map<String, TmaterialsEntity> map) throws PartNotFindException, WorkingException {
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        openBomListLower(handle, cdsBomlist, headIn);

        // IsPhone_ is used as passed. When it is true, the expansion recurses even outside
        // material mode, and IsPartCode_ is not set.
        boolean isPhone = headIn.getBoolean("IsPhone_");
        if (!cdsBomlist.eof()) {
            int status = headIn.getInt("levelStatus_");
            // Material mode is any levelStatus_ above 0. Recursive calls pass isMaterial back in
            // as levelStatus_.
            boolean isMaterial = status > 0;
            // prepare is called for every part code of this level before the fetch loop below
            // calls getReqNum on any of them.
            GetMrpNum mrp = new GetMrpNum(handle);
            for (var rs : cdsBomlist) {
                mrp.prepare(rs.getString("part_code_"));
            }
            cdsBomlist.first();
            while (cdsBomlist.fetch()) {
                String partCodeBom = cdsBomlist.getString("part_code_");
                boolean sumTotal = false;
                DataRow occurrence = new DataRow();
                // Only material mode merges repeated parts into one row. Otherwise every
                // occurrence gets its own appended output row.
                if (isMaterial && dataSet.locate("part_code_", partCodeBom)) {
                    sumTotal = true;
                } else {
                    dataSet.append();
                    dataSet.copyRecord(cdsBomlist.current());
                }
                // Child levels only. Example: parent num_ 100 with AssNum_ 2, BaseNum_ 1,
                // LoseRate_ 0.05 and FixedLoss_ 3 needs 100 × 2 / 1 × 1.05 + 3 = 213. The next and
                // next-next periods use the same formula.
                if (!Utils.isEmpty(headIn.getString("part_code_"))) {
                    double num = headIn.getDouble("num_");
                    double nextNum = headIn.getDouble("next_num_");
                    double nnextNum = headIn.getDouble("nnext_num_");
                    double num1 = num * cdsBomlist.getDouble("AssNum_") / cdsBomlist.getDouble("BaseNum_") * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                    double num2 = nextNum * cdsBomlist.getDouble("AssNum_") / cdsBomlist.getDouble("BaseNum_") * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                    double num3 = nnextNum * cdsBomlist.getDouble("AssNum_") / cdsBomlist.getDouble("BaseNum_") * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                    if (sumTotal) {
                        // For a part that has a BOM of its own, this occurrence's need is kept
                        // apart, so the recursive call below explodes that part by this quantity
                        // and not by the accumulated total.
                        if (dataSet.getInt("BomLevel_") > 0) {
                            occurrence.setValue("num_", num1);
                            occurrence.setValue("next_num_", num2);
                            occurrence.setValue("nnext_num_", num3);
                        }
                        // A merged row keeps the running total. An existing 50 plus this
                        // occurrence's 213 is stored as 263.
                        num1 = num1 + dataSet.getDouble("num_");
                        num2 = num2 + dataSet.getDouble("next_num_");
                        num3 = num3 + dataSet.getDouble("nnext_num_");
                    }
                    dataSet.setValue("num_", Utils.roundTo(num1, -2));
                    dataSet.setValue("next_num_", Utils.roundTo(num2, -2));
                    dataSet.setValue("nnext_num_", Utils.roundTo(num3, -2));
                } else if (sumTotal) {
                    dataSet.setValue("num_", Utils.roundTo(dataSet.getDouble("num_") + cdsBomlist.getDouble("num_"), -2));
                    dataSet.setValue("next_num_", Utils.roundTo(dataSet.getDouble("next_num_") + cdsBomlist.getDouble("next_num_"), -2));
                    dataSet.setValue("nnext_num_", Utils.roundTo(dataSet.getDouble("nnext_num_") + cdsBomlist.getDouble("nnext_num_"), -2));
                }
                // Requirement figures add the MRP figure for the part to cumulative forecast
                // quantities, and negatives become 0. Example: MRP −30 with num_ 20, next_num_ 15
                // and nnext_num_ 10 gives ReqNum 0, nextReqNum 5 and NnextReqNum 15.
                double reqnum = mrp.getReqNum(partCodeBom) + dataSet.current().getDouble("num_");
                dataSet.setValue("ReqNum", reqnum < 0 ? 0 : Utils.roundTo(reqnum, -2));

                double nextreqnum = mrp.getReqNum(partCodeBom) + dataSet.current().getDouble("next_num_") + dataSet.current().getDouble("num_");
                dataSet.setValue("nextReqNum", nextreqnum < 0 ? 0 : Utils.roundTo(nextreqnum, -2));

                double nnextreqnum = mrp.getReqNum(partCodeBom) + dataSet.current().getDouble("nnext_num_") + dataSet.current().getDouble("next_num_") + dataSet.current().getDouble("num_");
                dataSet.setValue("NnextReqNum", nnextreqnum < 0 ? 0 : Utils.roundTo(nnextreqnum, -2));

                // An existing material row supplies the saved requested quantity and the ordinal
                // of its purchase status.
                if (map.containsKey(partCodeBom)) {
                    TmaterialsEntity tmaterialsEntity = map.get(partCodeBom);
                    dataSet.setValue("ReqNum_", tmaterialsEntity.getReq_num_());
                    dataSet.setValue("pur_status_", tmaterialsEntity.getPur_status_().ordinal());
                } else {
                    // A part with no material row gets one at once, with req_num_ 0, status 待转采购
                    // and final_ true. It is posted immediately and added to the map, so later
                    // occurrences find it.
                    TmaterialsEntity newEntity = entitys.newEntity();
                    newEntity.setTb_no_(headIn.getString("tbNo"));
                    newEntity.setPart_code_(partCodeBom);
                    newEntity.setReq_num_(0d);
                    newEntity.setPur_status_(TmaterialsEntity.PurStatusEnum.待转采购);
                    newEntity.setFinal_(true);
                    entitys.post(newEntity);
                    map.put(partCodeBom, newEntity);

                    dataSet.setValue("ReqNum_", 0d);
                    dataSet.setValue("pur_status_", 0);
                }

                // Outside material and IsPhone_ mode, a part with its own final BOM gets
                // IsPartCode_ set to its code.
                if (!isPhone && !isMaterial && existBomListLower(handle, partCodeBom)) {
                    dataSet.setValue("IsPartCode_", partCodeBom);
                }
                DataRow row = new DataRow();
                if (isMaterial) {
                    // A merged row that is itself an assembly passes only this occurrence's
                    // quantity down, using the values saved above. Passing the merged total would
                    // scale its children by demand already expanded.
                    if (sumTotal && dataSet.getInt("BomLevel_") > 0) {
                        row.setValue("num_", occurrence.getDouble("num_"));
                        row.setValue("next_num_", occurrence.getDouble("next_num_"));
                        row.setValue("nnext_num_", occurrence.getDouble("nnext_num_"));
                    } else {
                        row.setValue("num_", dataSet.current().getDouble("num_"));
                        row.setValue("next_num_", dataSet.current().getDouble("next_num_"));
                        row.setValue("nnext_num_", dataSet.current().getDouble("nnext_num_"));
                    }
                }
                // Outside material mode without IsPhone_, expansion stops at this level, so only
                // the listed rows are returned.
                if (!isPhone && !isMaterial)
                    continue;

                //递归
                row.setValue("levelStatus_", isMaterial);
                row.setValue("tbNo", headIn.getString("tbNo"));
                row.setValue("part_code_", partCodeBom);
                this.openBomList(handle, row, dataSet, entitys, map);
            }
        }
        return true;
    }

    //判断是否有物料清单
    private boolean existBomListLower(IHandle handle, String partCode) {
        // Returns true when at least one final BOM header exists for the part in this corp. One
        // row is enough, so the fetch is capped at 1.
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select TBNo_ from %s", "BOMB");
        SqlWhere where = cdsListLower.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("PartCode_", partCode);
        where.eq("Final_", 1);
        where.build();
        cdsListLower.setMaximum(1);
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    /**
     * Fills the reused query for one expansion level. An empty part_code_ selects the document's
     * forecast lines; otherwise it selects the component rows of the part's final BOM.
     */
    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, DataRow headIn) {
        cdsBomlist.clear();
        String partCode = headIn.getString("part_code_");
        // Top-level rows carry no AssNum_, BaseNum_, LoseRate_ or FixedLoss_. openBomList reads
        // those only when part_code_ is set. The inner join drops lines whose part is missing from
        // PartInfo.
        if (Utils.isEmpty(partCode)) {
            //下载预测内容
            cdsBomlist.add("select f.part_code_,f.Desc_,f.Spec_,");
            cdsBomlist.add("f.unit_,f.num_,f.next_num_,f.nnext_num_,pi.BomLevel_");
            cdsBomlist.add("from %s f", "tranfob");
            cdsBomlist.add("inner join %s pi on f.corp_no_=pi.CorpNo_ and f.part_code_=pi.Code_", "PartInfo");
            SqlWhere where = cdsBomlist.addWhere();
            where.eq("corp_no_", handle.getCorpNo());
            where.eq("tb_no_", headIn.getString("tbNo"));
            where.build();
        } else {
            //下载选中的子材料
            cdsBomlist.add("select l1.PartCode_ as part_code_,l1.AssNum_,l1.Unit_ as unit_,l1.BaseNum_,");
            // Child rows take their quantity factors from BOML1 and their description, spec and
            // BomLevel_ from PartInfo, joined through the BOMB header.
            cdsBomlist.add("l1.LoseRate_,l1.FixedLoss_,pi.Desc_,pi.Spec_,pi.BomLevel_");
            cdsBomlist.add("from %s b", "BOMB");
            cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
            cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
            SqlWhere where = cdsBomlist.addWhere();
            where.eq("b.CorpNo_", handle.getCorpNo());
            where.eq("b.PartCode_", partCode);
            where.eq("b.Final_", 1);
            where.build();
            // Added after where.build, so this condition is joined to the finished WHERE clause.
            // Only component rows with an empty BomType_ or type MBOM count.
            cdsBomlist.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        }
        cdsBomlist.openReadonly();
    }

    /**
     * Creates purchase documents (type DA, or DB for the corp-specific case below) from one
     * forecast's material rows, in a single transaction. Rows still awaiting purchase, with a
     * positive requested quantity from dataIn, become lines. A new document starts whenever
     * supplier, lead days or document type changes. Each converted material row is marked 已转采购,
     * and the generated numbers are returned.
     */
    public DataSet appendDA(IHandle handle, DataSet dataIn) throws DataException {
        var currencyRate = new CurrencyRate();

        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String foNo = headIn.getString("foNo");
            List<String> partCodes = new ArrayList<>();
            for (var rs : dataIn) {
                partCodes.add(rs.getString("PartCode_"));
            }

            // Reads the material rows for foNo and the requested part codes together with their
            // PartInfo purchasing fields. There is no ORDER BY, so rows are grouped only as the
            // query returns them.
            var f = new BuildQuery(handle);
            f.byField("p.CorpNo_", handle.getCorpNo());
            f.byRange("p.Code_", partCodes.toArray(new String[]{}));
            f.byField("tm.tb_no_", foNo);
            f.add("select tm.pur_status_,p.Code_ as PartCode_,p.SupCode_,p.LastSupCode_,");
            f.add("p.BomLevel_,p.CWCode_,p.DeptCode_,p.PartSource_,p.PurFrontDay_");
            f.add("from %s tm", "t_materials");
            f.add("inner join %s p on tm.corp_no_=p.CorpNo_ and tm.part_code_=p.Code_", "PartInfo");
            var cdsList = f.openReadonly();
            // Line warehouse fallback: the corp default, replaced by the user's local default
            // inbound warehouse when that option is non-empty.
            String whCode = DefaultCWCode.getString(handle);
            CreatePur pur = new CreatePur(handle);
            String value = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
            if (!Utils.isEmpty(value))
                whCode = value;
            String lastSupCode = "", lastPurFrontDay = "", lastTB = "";
            DaStore store = null;
            DataSet items = new DataSet();

            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(handle);
            cdsList.first();
            while (cdsList.fetch()) {
                // isDB holds only for one literal corp number combined with PartSource_ 2, and it
                // selects the DB document type.
                boolean isDB = "222019".equals(handle.getCorpNo())  && cdsList.getInt("PartSource_") == 2;
                String partCode = cdsList.getString("PartCode_");
                // Only material rows whose pur_status_ is 0 are converted. Rows already converted
                // are skipped.
                if (cdsList.getInt("pur_status_") != 0)
                    continue;
                double reqNum = 0d;
                if (dataIn.locate("PartCode_", partCode))
                    reqNum = dataIn.getDouble("ReqNum_");

                // With && binding tighter than ||, a row is skipped when reqNum is 0 or less, or
                // when BomLevel_ is 1–9 and isDB is false. Example: reqNum 5 with BomLevel_ 3 is
                // skipped, while BomLevel_ 0 or 10 goes ahead.
                if (reqNum <= 0 || (cdsList.getInt("BomLevel_") > 0 && cdsList.getInt("BomLevel_") < 10) && !isDB)
                    continue;
                String cwCode = cdsList.getString("CWCode_");
                String purFrontDay = cdsList.getString("PurFrontDay_");
                // 取供应商
                String curSupCode;
                // Supplier order is the part's SupCode_, then its LastSupCode_ (not for isDB),
                // then the corp default supplier option. An empty result stops the whole run.
                if (!"".equals(cdsList.getString("SupCode_")))
                    curSupCode = cdsList.getString("SupCode_");
                else if (!"".equals(cdsList.getString("LastSupCode_")) && !isDB)
                    curSupCode = cdsList.getString("LastSupCode_");
                else {
                    DADefaultSupCode defaultSupCode = Application.getBean(DADefaultSupCode.class);
                    curSupCode = defaultSupCode.getValue(handle);
                }
                if ("".equals(curSupCode))
                    throw new RuntimeException(String.format(Lang.as("商品编号 %s 没有找到可下单的供应商，作业停止！"), partCode));

                // 确认供应商存在
                EntityQuery.findOne(handle, SupInfoEntity.class, curSupCode)
                        .orElseThrow(() -> new SupNotFindException(curSupCode));

                //币种
                String currency;
                // With the currency-rate menu in use, the supplier's currency is taken; otherwise
                // the handle's default currency. Either way, an empty value falls back to the
                // default currency.
                if (isOrderMenu) {
                    var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, curSupCode)
                            .orElseThrow(() -> new SupNotFindException(curSupCode));
                    currency = supInfo.getCurrency_();
                } else
                    currency = currencyRate.getDefaultCurrency(handle);
                // 取默认币别
                if (Utils.isEmpty(currency))
                    currency = currencyRate.DefaultCurrency();

                //取当期汇率
                double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1d);
                //是否建表
                if (!lastSupCode.equals(curSupCode) || !lastPurFrontDay.equals(purFrontDay) || !lastTB.equals(isDB ? TBType.DB.name() : TBType.DA.name())) {
                    // The first qualifying row always opens a document, because the last* keys
                    // start empty. After that, the previous store is saved before a new one opens.
                    // Interleaved rows (supplier A, B, A) therefore produce three documents.
                    if (store != null)
                        store.save();

                    store = SpringBean.get(DaStore.class);
                    store.setSession(handle.getSession());
                    // The number is generated per document, with the type chosen by isDB.
                    String newTBNo = BuildTBNo.CreateOfTB(handle, isDB ? TBType.DB : TBType.DA);
                    store.open(newTBNo);
                    MysqlQuery cdsTranH = store.getQuery(0);
                    // 加载头档
                    pur.appendPurH(cdsTranH, newTBNo, curSupCode, foNo, whCode);
                    // ReceiveDate_ is TBDate_ plus the part's PurFrontDay_ days, so 7 gives a date
                    // one week out. Integer.parseInt throws NumberFormatException when that field
                    // is not an integer string.
                    cdsTranH.edit();
                    //计算预交日
                    cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());
                    // For one literal corp number, the header warehouse becomes the part's own
                    // CWCode_.
                    if ("214007".equals(handle.getCorpNo())) {
                        cdsTranH.setValue("WHCode_", cwCode);
                    }
                    cdsTranH.setValue("Currency_", currency);
                    cdsTranH.setValue("ExRate_", exRate);
                    cdsTranH.setValue("MakeToDA_", true);
                    cdsTranH.setValue("MakeNo_", foNo);
                    cdsTranH.post();
                }
                // 记录供应商编码
                lastSupCode = curSupCode;
                lastPurFrontDay = purFrontDay;
                lastTB = isDB ? TBType.DB.name() : TBType.DA.name();

                // 取最新的采购价
                double inUP = 0D;
                // Price order: in a foreign currency, the supplier price for that currency and
                // quantity. In the default currency, the supplier price, then the base price, then
                // 0.
                GetSupProductPrice price = new GetSupProductPrice(handle, lastSupCode);
                price.prepare(partCode);
                if (!currency.equals(currencyRate.DefaultCurrency())) {
                    inUP = price.of(partCode).orGetCDPrice(currency, reqNum, isDB).get();
                } else
                    inUP = price.of(partCode).orGetCDPrice(reqNum, isDB).orGetBasePrice().orElse(inUP);
                // Still zero and no currency-rate menu: the part's own InUP_ is used, or 0 when
                // the part is not found.
                if (inUP == 0.0 && !isOrderMenu) {
                    PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
                    inUP = part != null ? part.getInUP_() : 0D;
                }

                // A fresh update manager per line posts stock-total book entries for the current
                // year-month. It runs only after the line has been appended below.
                UpdateManager um = new UpdateManager(handle);
                um.setBookMonth(new Datetime().getYearMonth());
                um.addBook(new StockTotalBook());
                String tbNo = store.getQuery(0).getString("TBNo_");
                FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
                MysqlQuery cdsTranB = store.getQuery(1);
                Optional<StockCWListEntity> entity = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
                // The line uses the part's CWCode_ when it is non-empty and exists in the
                // warehouse list; otherwise it uses the resolved default warehouse.
                if (!"".equals(cwCode) && !entity.isEmpty())
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, "", 0, true);
                else
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, "", 0, true);
                // With multi-unit quoting, the box price for Unit1_ is looked up, falling back to
                // unit price × Rate1_. Example: 2.5 × 12 = 30 per box, and with Num1_ 4,
                // BoxOriAmount_ is 120.
                if (multiQuote) {
                    cdsTranB.edit();
                    if (!currency.equals(currencyRate.DefaultCurrency())) {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency, reqNum, cdsTranB.getString("Unit1_"), isDB).orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(handle, currency, cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_")));
                    } else {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(reqNum, cdsTranB.getString("Unit1_"), isDB).orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"), -2));
                    }
                    cdsTranB.post();
                }
                um.execute();
                // 记录生成的单号
                if (!dataOut.locate("TBNo_", tbNo)) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", tbNo);
                }

                //修改已转状态
                EntityOne.open(handle, TmaterialsEntity.class, foNo, partCode)
                        .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("未找到料号 %s 物料分析明细"), partCode)))
                        .update(item -> item.setPur_status_(TmaterialsEntity.PurStatusEnum.已转采购));
            }
            // Nothing was generated, so a message dataset is returned before tx.commit runs.
            if (dataOut.size() == 0 && items.size() == 0) {
                DataSet dataSet = new DataSet();
                if ("222019".equals(handle.getCorpNo())) {
                    return dataSet.setMessage(Lang.as("没有可供生成的采购或者委外采购单内容！"));
                }
                return dataSet.setMessage(Lang.as("没有可供生成的采购单内容！"));
            }
            // The loop saves a store only when it opens the next one, so the last open document is
            // saved here before commit.
            if (dataOut.size() > 0)
                store.save();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Sets the requested quantity on one forecast's material rows in one transaction. Every
     * ReqNum_ must be numeric. Parts without a material row are ignored, and rows already
     * converted to purchase cannot be changed.
     */
    public DataSet updateReqNum(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("预测订单编号不允许为空！"), !headIn.hasValue("tb_no_"));
        DataValidateException.stopRun(Lang.as("要修改的内容为空！"), dataIn.size() == 0);

        String tbNo = headIn.getString("tb_no_");
        try (Transaction tx = new Transaction(handle)) {
            // Throws when the forecast has no material rows at all, which is the case until
            // searchMaterials has created them.
            var entitys = EntityMany.open(handle, TmaterialsEntity.class, (Consumer<SqlWhere>) where -> where.eq("tb_no_", tbNo)).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("没有找到预测单 %s"), tbNo)));
            var dataSet = entitys.dataSet();
            dataIn.first();
            while (dataIn.fetch()) {
                if (!Utils.isNumeric(dataIn.getString("ReqNum_")))
                    throw new WorkingException(Lang.as("请购数量只能输入数字，请检查!"));
                String partCode = dataIn.getString("part_code_");
                double reqNum = dataIn.getDouble("ReqNum_");
                if (dataSet.locate("part_code_", partCode)) {
                    // recNo is 1-based, so recNo − 1 is the matching entity's list index. This
                    // relies on the entity list and its dataset sharing the same order.
                    var entity = entitys.get(dataSet.recNo() - 1);
                    if (entity.getPur_status_().ordinal() > 0)
                        throw new WorkingException(Lang.as("不能修改已转采购商品数量!"));
                    entity.setReq_num_(reqNum);
                    entity.post();
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Totals final forecast line quantities per part within the date range, with an optional text
     * search and a default cap of 100 rows. OpenTbDetail then adds totals from two other document
     * types for comparison.
     */
    public DataSet searchPredictiveAnalysis(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.part_code_ as PartCode_,sum(b.num_) as forecastNum,p.Desc_,p.Spec_ from %s h", "tranfoh");
        query.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "tranfob");
        query.add("inner join %s p on b.corp_no_=p.CorpNo_ and b.part_code_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.corp_no_", handle.getCorpNo());
        if (!headIn.hasValue("tb_date_from") || !headIn.hasValue("tb_date_from"))
            throw new WorkingException(Lang.as("请选择单号起始和截止日期!"));
        where.between("h.tb_date_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
        // The search text may match description, spec or code. The three likes are ORed inside one
        // group joined to the other conditions with AND.
        if (headIn.hasValue("SearchText_")) {
            where.AND()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.eq("h.final_", true);
        where.build();
        int maxRecord = 100;
        if (headIn.hasValue("MaxRecord_"))
            maxRecord = headIn.getInt("MaxRecord_");
        query.setMaximum(maxRecord);
        query.add("group by PartCode_");
        query.openReadonly();

        DataSet dataSet = new DataSet();
        // Copies the grouped rows into a standalone DataSet, which OpenTbDetail then extends and
        // appends to.
        dataSet.appendDataSet(query);

        OpenTbDetail(handle, headIn, TBType.OD, dataSet);
        OpenTbDetail(handle, headIn, TBType.BC, dataSet);

        return dataSet.setOk();
    }

    /**
     * Chooses tables by type: OD reads OrdH/OrdB into the ordNum column, and any other type reads
     * TranB1H/TranB1B into tranNum. It applies the same date, text, final and row-cap rules as the
     * forecast query, grouping by part.
     */
    private void OpenTbDetail(IHandle handle, DataRow headIn, TBType tbtype, DataSet dataSet) {
        String tableH, tableB, numType;
        if (tbtype == TBType.OD) {
            tableH = "OrdH";
            tableB = "OrdB";
            numType = "ordNum";
        } else {
            tableH = "TranB1H";
            tableB = "TranB1B";
            numType = "tranNum";
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.PartCode_,sum(b.Num_) as total,p.Desc_,p.Spec_ from %s h", tableH);
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB);
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
        if (headIn.hasValue("SearchText_")) {
            where.AND()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.eq("h.Final_", true);
        where.build();
        int maxRecord = 100;
        if (headIn.hasValue("MaxRecord_"))
            maxRecord = headIn.getInt("MaxRecord_");
        query.setMaximum(maxRecord);
        query.add("group by b.PartCode_");
        query.openReadonly();

        // A part already in the result gets this type's total in its numType column. A part not
        // yet present is appended with the query's own columns: PartCode_, total, Desc_ and Spec_.
        query.first();
        while (query.fetch()) {
            if (dataSet.locate("PartCode_", query.getString("PartCode_"))) {
                dataSet.setValue(numType, query.getDouble("total"));
            } else {
                dataSet.append();
                dataSet.copyRecord(query.current());
            }
        }
    }

    /**
     * Entry point that only passes this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranFO.class);
    }
}
