package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.MaterialReplaceEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    // 合并生产订单明细
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws Exception {
        var detailList = new ArrayList<MergeMKDetail>();
        var items = new HashMap<String, MergeMKDetail>();
        String cusCode = null;
        for (var rs : dataIn) {
            // Rows are grouped by their source order number, so each source order is loaded once
            // however many of its lines are picked.
            var obj = items.get(rs.getString("TBNo_"));
            if (obj == null) {
                obj = new MergeMKDetail();
                obj.init(this, rs.getString("TBNo_"));
                items.put(rs.getString("TBNo_"), obj);
                // The first source order fixes the customer; any later order with a different
                // CusCode_ stops the merge before anything is written.
                if (Utils.isEmpty(cusCode))
                    cusCode = obj.getTranH().getString("CusCode_");
                else if (cusCode != null && !cusCode.equals(obj.getTranH().getString("CusCode_")))
                    throw new DataValidateException(Lang.as("请选择同一客户进行合并"));
                detailList.add(obj);
            }
            // Each picked line number is recorded on its order's MergeMKDetail; only these lines
            // are merged and closed.
            obj.addIt(rs.getInt("It_"));
        }

        // Lines picked from a single order give nothing to merge, so one distinct order number is
        // rejected.
        if (items.size() == 1) {
            throw new DataValidateException(Lang.as("选择的单据是同一张单据，无法合并！"));
        }

        // Everything from here to the commit runs in one transaction: the new order, the status
        // change, the close-out of the source lines and the change log either all persist or none
        // do.
        try (Transaction tx = new Transaction(this)) {
            var dataOut = new DataSet();
            // An empty input gives no order groups at all; this check stops detailList.get(0) from
            // failing.
            if (detailList.isEmpty())
                throw new DataValidateException(Lang.as("调用错误, 单号列表不应为空"));
            // Customer, receiver, department, warehouse and cost-owner fields are copied only from
            // the first source order; the other orders' header values are dropped.
            var firstMK = detailList.get(0);

            //新增订单
            var appendIn = new DataSet();
            var head = appendIn.head();
            head.setValue("CusCode_", firstMK.getTranH().getValue("CusCode_"));
            head.setValue("CusName_", firstMK.getTranH().getValue("CusName_"));
            head.setValue("RecCode_", firstMK.getTranH().getValue("RecCode_"));
            head.setValue("RecName_", firstMK.getTranH().getValue("RecName_"));
            head.setValue("DeptCode_", firstMK.getTranH().getValue("DeptCode_"));
            // The merged order is credited to the current user, not to the salesperson of the
            // source orders.
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.MK.name());
            head.setValue("WHCode_", firstMK.getTranH().getValue("WHCode_"));
            head.setValue("PayType_", 1);
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Currency_", "CNY");
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);
            head.setValue("CostCorpNo_", firstMK.getTranH().getValue("CostCorpNo_"));  //成本归属

            //详情
            var map = new LinkedHashMap<String, String>();//制造单关联客户订单的详情用于结案
            var finishDataIn = new DataSet();
            for (var item : detailList) {
                //合并明细
                for (var rs : item.getItems()) {
                    // Lines with the same part code fold into one row. Only the open quantity is
                    // carried: with MakeNum_ 10 and InNum_ 4 on one line and 5 and 0 on another,
                    // the merged MakeNum_ is 6 + 5 = 11.
                    if (appendIn.locate("PartCode_", rs.getString("PartCode_"))) {
                        appendIn.setValue("MakeNum_", appendIn.getDouble("MakeNum_") + rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                    } else {
                        appendIn.append();
                        // Price and amount fields come from the first line seen for a part; later
                        // lines for that part add only quantity.
                        appendIn.copyRecord(rs, new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_", "CusPurNo_",
                                "CusPurIt_", "CurStock_", "UPControl_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_",
                                "BoxOriUP_", "BoxOriAmount_", "Remark_", "CWCode_"});
                        appendIn.setValue("MakeNum_", rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                        // The merged row starts with nothing received, since the received part
                        // stays on the source order.
                        appendIn.setValue("InNum_", 0);
                    }

                    //记录详情，用于结案
                    finishDataIn.append();
                    finishDataIn.setValue("TBNo_", rs.getString("TBNo_"));
                    finishDataIn.setValue("It_", rs.getInt("It_"));
                    finishDataIn.setValue("PartCode_", rs.getString("PartCode_"));
                    // Close-out type 2 marks these source lines as closed by production.
                    finishDataIn.setValue("Value", 2);//结案类型：生产

                    map.put(rs.getString("TBNo_") + "-" + rs.getInt("It_"), rs.getString("TBNo_"));
                }
            }
            // Creates the merged order; the TBNo_ it returns is used by the status update, the log
            // and the result.
            var append = append(handle, appendIn);

            //修改状态
            var service = Application.getBean(this, TAppTranOD_updateStatus1.class);
            var dataSet = new DataSet();
            dataSet.head().setValue("TBNo_", append.head().getValue("TBNo_"));
            service.execute(this, dataSet);

            //制造单关联客户订单的详情进行结案
            ManufactureServices.TAppODToTB.update_finish.callLocal(this, finishDataIn);

            //记录日志
            map.forEach((k, v) -> {
                var obj1 = new TBChangeLog();
                obj1.setTb(TBType.MK.name());
                obj1.setTbNo(append.head().getString("TBNo_"));
                obj1.setIt(0);
                obj1.setLog(String.format(Lang.as("合并生产订单后结案 %s 订单明细"), k));
                obj1.setField("TBNo_");
                obj1.setFieldName(Lang.as("生产单号"));
                obj1.setOldValue(k);
                obj1.setNewValue(append.head().getString("TBNo_"));
                obj1.save(this);
            });

            dataOut.append();
            dataOut.setValue("TBNo_", append.head().getString("TBNo_"));
            tx.commit();
            return dataOut.setState(1);
        }
    }

    public DataSet saveRemark(IHandle handle, DataSet dataIn) {
        var success = new ArrayList<String>();
        var error = new ArrayList<String>();
        while (dataIn.fetch()) {
            // TBNo_ here holds "orderNo-lineNo"; values without a dash are skipped and appear in
            // neither the success nor the error list.
            var split = dataIn.getString("TBNo_").split("-");
            if (split.length < 2)
                continue;
            var tbNo = split[0];
            var it = split[1];
            try {
                String remark = dataIn.getString("Remark_");
                var open = EntityOne.open(handle, OrdBodyEntity.class, new String[]{tbNo, it});
                // Lines not found, or whose remark is unchanged, are left alone and are not
                // reported as successes.
                if (!open.isEmpty() && !remark.equals(open.get().getRemark_())) {
                    open.update(item -> item.setRemark_(remark));

                    // 记录历史记录
                    String tempStr = String.format(Lang.as("%s 在 %s 修改了订单[%s-%s]备注：%s"), getUserCode(), new Datetime(), tbNo, it, remark);
                    HistoryLevel.Year1.append(this, tempStr);
                    success.add(tbNo + "-" + it);
                }
            } catch (Exception e) {
                error.add(tbNo + "-" + it);
            }
        }
        var dataOut = new DataSet();
        dataOut.head().setValue("success", JsonTool.toJson(success));
        if (!error.isEmpty()) {
            dataOut.head().setValue("error", JsonTool.toJson(error));
        }
        return dataOut.setOk();
    }

    public boolean updateOutdateCsm() throws WorkingException {
        // The whole input is one transaction, so an invalid delivery date on any row throws and
        // discards every earlier row's update.
        try (Transaction tx = new Transaction(this);) { // 开始事务，注意若某行报错，则整张单无法保存
            // The cursor is reset because dataIn() may already have been read.
            dataIn().first();
            while (dataIn().fetch()) {
                String woNo = dataIn().getString("OWNo_");
                String woIt = dataIn().getString("OWIt_");
                // 更新注记
                Set<String> set = new HashSet<>();
                // Only lines with Final_ = 1 whose customer PO number and line match the work
                // order get the new date.
                EntityMany.open(this, OrdBodyEntity.class, where -> where.eq("CusPurNo_", woNo)
                        .eq("CusPurIt_", woIt).eq("Final_", 1)).updateAll(item -> {
                    //更新交期
                    item.setOutDate_(dataIn().getFastDate("OutDate_"));
                    //修改历史记录
                    String tempStr = String.format(Lang.as("%s 在 %s 变更%s-%d交期 "), getUserCode(), new Datetime(), item.getTBNo_(), item.getIt_());
                    HistoryLevel.Month3.append(this, tempStr);
                    set.add(item.getTBNo_());
                    // The last matched order line is written back onto the input row, so the ERP
                    // upload below sees which order line it touched.
                    dataIn().setValue("TBNo_", item.getTBNo_());
                    dataIn().setValue("It_", item.getIt_());
                });

                // 更新母单日期
                EntityMany<OrdHeadEntity> open = EntityMany.open(this, OrdHeadEntity.class, where -> where.in("TBNo_", set));
                for (var item : open) {
                    // 判断交期日期是否小于订单日期
                    if (dataIn().getFastDate("OutDate_").compareTo(item.getTBDate_()) < 0) {
                        throw new WorkingException(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                    }
                    item.setOutDate_(dataIn().getDatetime("OutDate_"));
                    // Sync status is reset to 0 so the changed header is picked up again by the
                    // ERP sync.
                    item.setSyncStatus_(0);
                    item.post();
                }
            }
            // 派发更新ERP交期任务
            SyncERP sync = new SyncERP(this);
            // The ERP upload is queued inside the transaction, before the commit.
            sync.upload(dataIn(), "UpOutDate", dataIn());
            tx.commit();
        }
        return true;
    }

    @DataValidate(value = "tbNos", name = "单据编号")
    public DataSet makePlanExport(IHandle handle, DataRow headIn) {
        // tbNos is a comma-separated list of order numbers; the query is always limited to the
        // caller's own company.
        List<String> tbNoList = Arrays.asList(headIn.getString("tbNos").split(","));

        var query = new MysqlQuery(handle);
        query.add("select h.UpdateDate_,b.OutDate_,h.TBNo_,");
        query.add("c.ShortName_ as CusName_,b.Num_,b.MakeNum_,b.Unit_,b.Remark_,p.Class2_,");
        query.add("p.Code_ as PartCode_,p.Desc_,p.Spec_");
        query.add("from %s h", "OrdH");
        // Inner joins drop order lines whose part or customer record is missing in the same
        // company.
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        query.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).in("h.TBNo_", tbNoList).build();
        query.openReadonly();
        return query.setOk();
    }


    /**
     * 取替代替料信息
     */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet selectMaterial(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");

        // 取得当前单据资料
        OrdHeadEntity headEntity = EntityQuery.findOne(handle, OrdHeadEntity.class, tbNo)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));

        // 取得单据的所有明细的资料
        Set<OrdBodyEntity> bodySet = EntityQuery.findMany(handle, OrdBodyEntity.class, tbNo);

        //本次替代替料行
        DataSet dataOut = new DataSet();

        //预存资料
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<PartstockEntity> stockList = EntityQuery.findBatch(handle, PartstockEntity.class);

        // 读取客户资料
        CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, headEntity.getCusCode_())
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到客户代码：%s"), headEntity.getCusCode_()));

        var materialMap = new HashMap<String, Double>();
        for (var entity : bodySet) {
            // 查找BOM中母阶资料
            DataSet cdsTmp = OrdHeadEntity.getBOML1(handle, headEntity.getCusCode_(), entity.getPartCode_());
            if (cdsTmp.eof())
                continue;

            // 判断子阶物料是否存在替代情况
            var replaceMap = EntityQuery.findMany(handle, MaterialReplaceEntity.class, new String[]{cdsTmp.getString("TBNo_")}).stream().collect(Collectors.groupingBy(MaterialReplaceEntity::getPart_code_));
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                // Usage per unit with loss: AssNum_ 2, BaseNum_ 4 and LoseRate_ 0.1 give 2 / 4 *
                // 1.1 = 0.55.
                double assNum = cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_") * (1 + cdsTmp.getDouble("LoseRate_"));
                // If two ordered parts use the same material, the value from the last BOM read
                // wins.
                materialMap.put(partCode, assNum);
                // An original material row has an empty OldPartCode_, so it is added only once
                // even when several BOMs share it.
                if (!dataOut.locate("OldPartCode_;PartCode_", "", partCode)) {//原料
                    dataOut.append();
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("OldPartCode_", "");
                    setPartInfo(dataOut, partList, stockList, cusInfo, null, partCode);
                    dataOut.setValue("AssNum_", assNum);
                    dataOut.setValue("Select_", cdsTmp.getBoolean("Select_"));
                    // The sort key "<part>0" puts the original right before its substitutes, which
                    // are keyed "<part>1".
                    dataOut.setValue("It", String.format("%s0", partCode));//原料上移
                    dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
                }

                if (replaceMap.containsKey(partCode)) {
                    for (MaterialReplaceEntity replaceEntity : replaceMap.get(partCode)) {
                        if (!dataOut.locate("OldPartCode_;PartCode_", partCode, replaceEntity.getRepart_code_())) {//替代料
                            dataOut.append()
                                    .setValue("OldPartCode_", partCode)
                                    .setValue("PartCode_", replaceEntity.getRepart_code_());
                            setPartInfo(dataOut, partList, stockList, cusInfo, partCode, replaceEntity.getRepart_code_());
                            dataOut.setValue("AssNum_", assNum);
                            dataOut.setValue("It", String.format("%s1", partCode));
                        }
                    }
                }
            }
        }

        //替代替料
        if (!Utils.isEmpty(materialMap)) {
            // Substitutes from the part-replacement table are added for every material found,
            // skipping pairs already listed from the BOM.
            Set<PartreplaceEntity> replaceSet = EntityQuery.findMany(handle, PartreplaceEntity.class, where -> where.in("PartCode_", materialMap.keySet()).eq("Disable_", true));
            for (var entity : replaceSet) {
                if (!dataOut.locate("OldPartCode_;PartCode_", entity.getPartCode_(), entity.getRePartCode_())) {//替代料
                    dataOut.append()
                            .setValue("OldPartCode_", entity.getPartCode_())
                            .setValue("PartCode_", entity.getRePartCode_());
                    setPartInfo(dataOut, partList, stockList, cusInfo, entity.getPartCode_(), entity.getRePartCode_());
                    dataOut.setValue("AssNum_", materialMap.get(entity.getPartCode_()));
                    dataOut.setValue("It", String.format("%s1", entity.getPartCode_()));//替代料放下边
                }
            }
        }

        //数据过滤
        var searchText = headIn.getString("SearchText_");
        dataOut.first();
        // A non-empty SearchText_ keeps only rows where it appears in the part code, description
        // or spec of the row or of its original.
        while (dataOut.fetch()) {
            var desc = dataOut.getString("Desc_");
            var spec = dataOut.getString("Spec_");
            var oldDesc = dataOut.getString("OldDesc_");
            var oldSpec = dataOut.getString("OldSpec_");
            var partCode = dataOut.getString("PartCode_");
            var oldPartCode = dataOut.getString("OldPartCode_");

            //进行物料编码，原物料编码，品名，规格的过滤
            if (headIn.hasValue("SearchText_")
                    && !desc.contains(searchText)
                    && !spec.contains(searchText)
                    && !partCode.contains(searchText)
                    && !oldDesc.contains(searchText)
                    && !oldSpec.contains(searchText)
                    && !oldPartCode.contains(searchText)) {
                dataOut.delete();
            }
        }

        //排序
        dataOut.setSort(new String[]{"It", "PartCode_"});
        return dataOut.setOk();
    }

    /**
     * Fields are set only when the part or stock record exists, so rows for unknown parts keep
     * those fields unset.
     */
    private void setPartInfo(DataSet dataOut, BatchCache<PartinfoEntity> partList, BatchCache<PartstockEntity> stockList, CusInfoEntity cusInfo, String oldPartCode, String partCode) {
        partList.get(partCode).ifPresent(item -> {
            dataOut.setValue("Desc_", item.getDesc_());
            dataOut.setValue("Spec_", item.getSpec_());
            dataOut.setValue("Unit_", item.getUnit_());
            dataOut.setValue("Class1_", item.getClass1_());
            dataOut.setValue("Class2_", item.getClass2_());
            dataOut.setValue("Class3_", item.getClass3_());
            dataOut.setValue("Brand_", item.getBrand_());
            dataOut.setValue("Unit1_", item.getBoxUnit_());
            // The price depends on the customer's price level.
            dataOut.setValue("GoodUP_", item.getGoodUP(cusInfo.getOutUPLevel_()));
            // 装箱数
            dataOut.setValue("Rate1_", item.getBoxNum_());
        });
        stockList.get(partCode).ifPresent(item -> {
            dataOut.setValue("Stock_", item.getStock_());
        });
        // Original-part description and spec are filled only on substitute rows.
        if (!Utils.isEmpty(oldPartCode)) {
            partList.get(oldPartCode).ifPresent(item -> {
                dataOut.setValue("OldDesc_", item.getDesc_());
                dataOut.setValue("OldSpec_", item.getSpec_());
            });
        }
    }


    /**
     * Entry point that calls ServiceSign.buildSourceCode for this service class.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTranOD.class);
    }


    /**
     * 取销售单头资料
     */
    @Override
    @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！")
    public DataSet getOrdH(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // The order header is returned with storage disabled.
        return EntityOne.open(handle, OrdHeadEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    @Override
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！"),
            @DataValidate(value = "CusCorpNo_", message = "错误的调用，下游公司别不允许为空！"),
    })
    public DataSet getOrdB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        var ds = new MysqlQuery(handle);
        ds.add("select b.*");
        ds.add("from %s b", "OrdB");
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        // The result has storage disabled, so CusPartCode_ can be added to rows without being
        // saved back.
        ds.open();
        ds.disableStorage();

        // 取下游客户的料号对照
        Set<String> partCodes = new HashSet<>();
        for (var row : ds)
            partCodes.add(row.getString("PartCode_"));
        var cusParts = new HashMap<String, String>();
        // The lookup is skipped when the order has no lines.
        if (!partCodes.isEmpty()) {
            var pc = new MysqlQuery(handle);
            pc.add("select PartCode_,CusPart_");
            pc.add("from %s", "part_cus");
            pc.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("CusCorpNo_", cusCorpNo)
                    .in("PartCode_", new ArrayList<>(partCodes))
                    .build();
            pc.openReadonly();
            for (var row : pc)
                cusParts.put(row.getString("PartCode_"), row.getString("CusPart_"));
        }
        // Lines whose part has no mapping for this downstream company get CusPartCode_ null.
        for (var row : ds)
            row.setValue("CusPartCode_", cusParts.get(row.getString("PartCode_")));
        return ds.setOk();
    }

}
