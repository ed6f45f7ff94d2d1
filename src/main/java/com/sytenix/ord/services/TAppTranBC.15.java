package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    @Autowired
    private UserList userList;

    /**
     * Takes a comma separated list of bill numbers in the head field tbNos and brings each into
     * force inside one transaction. Each bill first has its quantities brought in line with its
     * inspection record. Any failure throws and rolls back every bill in the list.
     */
    public boolean checkBCUpdateStatus1() throws DataException {
        String[] tbNos = dataIn().head().getString("tbNos").split(",");
        List<DataSet> dataSets = new ArrayList<>();
        try (Transaction tx = new Transaction(this)) {
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    throw new DataQueryException(String.format(Lang.as("单据 %s 生效失败，原因：%s"), tbNo, svr.message()));
                }
                DataSet inspection = svr.dataOut();
                // download() reads the bill number from the shared head and refills dataOut(), so
                // the head must be set and the output cleared first.
                dataIn().head().setValue("TBNo_", tbNo);
                dataOut().clear();
                if (!download()) {
                    throw new DataQueryException(String.format(Lang.as("单据 %s 生效失败，原因：%s"), tbNo, dataOut().message()));
                }
                DataSet dataOut = dataOut();
                // Each sales line must have a matching inspection row; the count check here and
                // the locate below both enforce this.
                if (inspection.size() != dataOut.size()) {
                    throw new DataQueryException(Lang.as("销售单明细和出货复检记录不一致！"));
                }
                boolean update = false;
                // The bill date is moved to today whenever it differs, and that alone marks the
                // bill for saving.
                if (!dataOut.head().getString("TBDate_").equals(new FastDate().toString())) {
                    dataOut.head().setValue("TBDate_", new FastDate());
                    update = true;
                }
                dataOut.first();
                while (dataOut.fetch()) {
                    if (!inspection.locate("It_", dataOut.getInt("It_"))) {
                        throw new DataQueryException(Lang.as("销售单明细和出货复检记录不一致！"));
                    }
                    double checkNum = inspection.getDouble("CheckNum_");
                    // A checked quantity of zero or less, or NaN, means goods still wait to be
                    // scanned, and the bill is rejected.
                    if (!(checkNum > 0)) {
                        throw new DataQueryException(String.format(Lang.as("单据 %s 生效失败，原因：存在待扫描商品"), tbNo));
                    }
                    // 修改数量，检验记录重置未扫码数
                    if (dataOut.getDouble("Num_") != checkNum) {
                        dataOut.setValue("Num_", checkNum);
                        // 金额
                        dataOut.setValue("OriAmount_",
                                Utils.roundTo(dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"), -4));
                        // 换算数量
                        dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                        // The inspection row takes the same quantity so both records stay equal
                        // when they are written back below.
                        inspection.setValue("Num_", checkNum);
                        // 备品数量不为0且与复检数量不同时，改为复检数量并清零金额
                        if (dataOut.getDouble("SpareNum_") != 0
                                && dataOut.getDouble("SpareNum_") != checkNum) {
                            // A spare line is priced at zero, so this step must run after the
                            // amount is computed above, or that amount would remain.
                            dataOut.setValue("SpareNum_", checkNum);
                            dataOut.setValue("OriAmount_", 0);
                        }
                        update = true;
                    }
                }
                // The bill is saved before the inspection rows are updated, and both happen inside
                // the same transaction.
                if (update) {
                    TranBCSave obj = Application.getBean(this, TranBCSave.class);
                    obj.ready(this);
                    obj.dataIn().clear();
                    obj.dataIn().appendDataSet(dataOut, true);
                    if (!obj.modify()) {
                        throw new DataQueryException(obj.message());
                    }
                    ServiceSign svr2 = TradeServices.TAppInspection.updateAll.callLocal(this, inspection);
                    if (svr2.isFail()) {
                        throw new DataQueryException(svr2.message());
                    }
                }
                // comeIntoForce() works on the current head and output; only bills whose head
                // result is true are queued after commit.
                DataSet dataSet = comeIntoForce();
                if (dataSet.head().getBoolean("result")) {
                    dataSets.add(dataSet);
                }
            }
            // Queue messages and the sync below run only after commit, so a rolled back batch
            // sends nothing.
            tx.commit();
        }
        // Status 1 marks the bills as in force before the queue step reads the head.
        dataIn().head().setValue("Status_", 1); // 生效
        dataSets.forEach(item -> {
            afterSendQueue(item, item.head().getString("TBNo_"), true);
        });
        // 批量同步U9
        Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
        if (pluginsOne.isPresent()) {
            // The sync gets the full list of bill numbers, including bills whose result flag was
            // false.
            pluginsOne.get().batchSyncToU9(this, TBType.BC.name(), Arrays.asList(tbNos), 1);
        }
        return true;
    }

    @Override
    public DataSet countLotDetailNotAB(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.ManageNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_ from %s h", "TranB1H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        where.eq("h.Status_", 0);
        where.eq("pi.UseLotNumber_", 1);
        if (headIn.hasValue("ManageNo_")) {
            where.like("b.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        }
        // 搜索
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("pi.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        // The row limit defaults to 500 when MaxRecord_ is not given.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(500);
        }
        query.add("order by h.TBNo_ desc");
        query.open();
        // Both maps are keyed by lot number, a backtick, then the part code. The finished map
        // caches one query per key. The sale map sums quantities over all listed lines.
        Map<String, Double> finishSumMap = new LinkedHashMap<>();
        Map<String, Double> saleSumMap = new LinkedHashMap<>();
        var query21 = new MysqlQuery(handle);
        query.first();
        while (query.fetch()) {
            // 批号
            String manageNo = query.getString("ManageNo_");
            String partCode = query.getString("PartCode_");
            String desc = query.getString("Desc_");
            String spec = query.getString("Spec_");
            double num = query.getDouble("Num_");
            double finishNum = 0;
            // Lines without a lot number are skipped entirely and never reach the output.
            if (!Utils.isEmpty(manageNo)) {
                // 生产单
                String key = manageNo + "`" + partCode;
                if (finishSumMap.containsKey(key)) {
                    finishNum = finishSumMap.get(key);
                } else {
                    query21.clear();
                    query21.add("select pb.ODManageNo_,b.PartCode_,sum(b.Num_) as FinishNum_ from %s b", "TranA2B");
                    query21.add(
                            "inner join %s pb on b.CorpNo_=pb.CorpNo_ and b.PurNo_=pb.TBNo_ and b.PartCode_=pb.PartCode_ ",
                            "PurB");
                    SqlWhere addWhere = query21.addWhere();
                    addWhere.eq("b.CorpNo_", handle.getCorpNo());
                    addWhere.eq("b.PartCode_", partCode);
                    addWhere.eq("b.Final_", 1); // 强制完工之后的完工批号
                    addWhere.eq("pb.ODManageNo_", manageNo); // 领料生产单=扫描批号
                    addWhere.eq("pb.Final_", 1);
                    addWhere.build();
                    query21.open();
                    // When no finished rows exist, the key is not cached, so the same key is
                    // queried again on its next line.
                    if (!query21.eof()) {
                        finishNum = query21.getDouble("FinishNum_");
                        finishSumMap.put(key, query21.getDouble("FinishNum_"));
                    }
                }
                // 销货量
                if (saleSumMap.containsKey(key)) {
                    saleSumMap.put(key, saleSumMap.get(key) + num); // 累加
                } else {
                    saleSumMap.put(key, num);
                }
                // 塞入数据
                dataOut.append();
                dataOut.setValue("ManageNo_", manageNo);
                dataOut.setValue("TBNo_", query.getString("TBNo_"));
                dataOut.setValue("It_", query.getInt("It_"));
                dataOut.setValue("PartCode_", partCode);
                dataOut.setValue("Desc_", desc);
                dataOut.setValue("Spec_", spec);
                dataOut.setValue("Num_", num);
                dataOut.setValue("FinishNum_", finishNum);
            }
        }
        // This second pass runs only after every line is summed, so each row sees the full sale
        // total for its key.
        dataOut.first();
        while (dataOut.fetch()) {
            String manageNo = dataOut.getString("ManageNo_");
            String partCode = dataOut.getString("PartCode_");
            String key = manageNo + "`" + partCode;
            dataOut.setValue("WaitNum_", 0);
            // Waiting quantity is total sold minus total finished, e.g. 30 - 20 = 10; it stays 0
            // when either total is missing.
            if (saleSumMap.containsKey(key) && finishSumMap.containsKey(key)) {
                dataOut.setValue("WaitNum_", saleSumMap.get(key) - finishSumMap.get(key));
            }
            // With NoFinishNum_ set, rows with nothing waiting are dropped.
            if (headIn.getBoolean("NoFinishNum_") && dataOut.getDouble("WaitNum_") <= 0) {
                dataOut.delete();
            }
        }
        return dataOut.setOk();
    }

    // 销货单批号明细
    @Override
    public DataSet searchSaleDeatil(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.ManageNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_ from %s h", "TranB1H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        where.eq("h.Status_", 0);
        where.eq("pi.UseLotNumber_", 1);
        if (headIn.hasValue("ManageNo_")) {
            where.eq("b.ManageNo_", headIn.getString("ManageNo_"));
        }
        // 搜索
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("pi.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(500);
        }
        query.add("order by h.TBNo_ desc");
        query.open();
        query.first();
        while (query.fetch()) {
            // 批号
            String manageNo = query.getString("ManageNo_");
            if (!Utils.isEmpty(manageNo)) {
                dataOut.append();
                dataOut.copyRecord(query.current(), "ManageNo_", "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Num_");
            }
        }
        return dataOut.setOk();
    }

    @Override
    public DataSet searchFinishDeatil(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Desc_,b.Spec_,b.PurNo_ from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        where.eq("h.Status_", 1); // 已生效
        where.eq("pi.UseLotNumber_", 1);
        // 搜索
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("pi.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(500);
        }
        query.add("order by h.TBNo_ desc");
        query.open();
        var query21 = new MysqlQuery(handle);
        query.first();
        while (query.fetch()) {
            // 领料单号
            String purNo = query.getString("PurNo_");
            String partCode = query.getString("PartCode_");
            // A line is kept only when its pick list number is set and a matching final pick list
            // line exists; the ManageNo_ filter applies to that pick list line.
            if (!Utils.isEmpty(purNo)) {
                query21.clear();
                query21.add("select ODManageNo_,PartCode_ from %s", "PurB");
                SqlWhere addWhere = query21.addWhere();
                addWhere.eq("CorpNo_", handle.getCorpNo());
                addWhere.eq("TBNo_", purNo);
                addWhere.eq("Final_", 1);
                addWhere.eq("PartCode_", partCode);
                if (headIn.hasValue("ManageNo_")) {
                    addWhere.eq("ODManageNo_", headIn.getString("ManageNo_"));
                }
                addWhere.build();
                query21.open();
                if (!query21.eof()) {
                    dataOut.append();
                    dataOut.copyRecord(query.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Num_");
                    dataOut.setValue("ManageNo_", query21.getString("ODManageNo_"));
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * Searches sales bill lines over a required date range, adding customer, salesperson and part
     * details.
     */
    public DataSet selectBCDetail(IHandle handle, DataRow dataIn) throws DataValidateException {
        if (!dataIn.hasValue("TBDate_From")) {
            // 您必须选择TBDate_From
            throw new DataValidateException(Lang.as("起始时间不允许为空"));
        }
        if (!dataIn.hasValue("TBDate_To")) {
            // 您必须选择TBDate_To
            throw new DataValidateException(Lang.as("截止时间不允许为空"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        FastDate dateFrom = dataIn.getFastDate("TBDate_From");
        FastDate dateTo = dataIn.getFastDate("TBDate_To");

        if (dataIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }

        if (dataIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", dataIn.getString("CusCode_"));
        }
        if (dataIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", dataIn.getString("TBNo_"));
        }
        if (dataIn.hasValue("WHCode_")) {
            // With the detail warehouse option on, the warehouse filter matches each line's own
            // warehouse instead of the bill's.
            if (EnableTranDetailCW.isOn(this)) {
                f.byField("b.CWCode_", dataIn.getString("WHCode_"));
            } else {
                f.byField("h.WHCode_", dataIn.getString("WHCode_"));
            }
        }
        if (dataIn.hasValue("ManageNo_")) {
            f.byLink(new String[] {"h.ManageNo_", "b.ManageNo_"}, dataIn.getString("ManageNo_"));
        }
        if (dataIn.hasValue("PartCode_")) {
            f.byLink(new String[] {"b.Desc_", "b.Spec_", "b.PartCode_"}, dataIn.getString("PartCode_"));
        }
        // 拼入 SQL 前转义反斜杠与单引号
        if (dataIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'",
                    dataIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (dataIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'",
                    dataIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (dataIn.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", dataIn.getString("SalesCode_"));
        }
        if (dataIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", dataIn.getString("AppUser_"));
        }
        if (dataIn.hasValue("Status_")) {
            f.byField("h.Status_", dataIn.getString("Status_"));
        }
        if (dataIn.hasValue("OrdNo_")) {
            f.byField("b.OrdNo_", dataIn.getString("OrdNo_"));
        }

        if (dataIn.hasValue("MaxRecord_")) {
            f.setMaximum(dataIn.getInt("MaxRecord_"));
        }

        f.add(
                "select s.Stock_,h.TBNo_,b.ManageNo_,h.TBDate_,h.CusCode_,h.SalesCode_,h.WHCode_,h.Status_,b.OriUP_,b.OrdNo_,b.OrdIt_,b.BoxOriUP_,b.OriAmount_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.CurStock_,b.Unit_,b.Num_,b.Remark_");
        f.add("from %s h", "TranB1H");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
        // Stock is joined for the current month only, whatever date range was asked for.
        f.add("left join %s s on s.CorpNo_=b.CorpNo_ and s.YM_=%s", "StockNum",
                new Datetime().getYearMonth());
        f.add("and s.PartCode_=b.PartCode_ and s.CWCode_=b.CWCode_ ");

        MysqlQuery query = f.openReadonly();
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        query.first();
        while (query.fetch()) {
            String cusCode = query.getString("CusCode_");
            // The customer code is shown in place of the name when the customer is not found.
            cusCache.get(cusCode).ifPresentOrElse(item -> {
                query.setValue("CusName_", item.getShortName_());
            }, () -> {
                query.setValue("CusName_", cusCode);
            });

            // 业务员
            String salesCode = query.getString("SalesCode_");
            query.setValue("SalesName_", userList.getName(salesCode));

            String partCode = query.getString("PartCode_");
            // Part class, brand and old barcode are left unset when the part is not found.
            partList.get(partCode).ifPresent(item -> {
                query.setValue("Class1_", item.getClass1_());
                query.setValue("Class2_", item.getClass2_());
                query.setValue("Class3_", item.getClass3_());
                query.setValue("Brand_", item.getBrand_());
                query.setValue("OldBarcode_", item.getOldBarcode_());
            });
        }

        return f.dataSet().setState(1);
    }
}
