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
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    public CurrencyRate currencyRate;

    @DataValidates({@DataValidate(value = "TB_", name = "单别"),
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "Log_", name = "日志内容"),
            @DataValidate(value = "It_", name = "单序"),
            @DataValidate(value = "OldValue_", name = "旧值"),
            @DataValidate(value = "NewValue_", name = "新值"),
            @DataValidate(value = "Field_", name = "变更字段"),
            @DataValidate(value = "FieldName_", name = "字段名")})
    public boolean appendChangeLog(IHandle handle, DataRow headIn) {
        TBChangeLog obj = new TBChangeLog();
        obj.setTb(headIn.getString("TB_"));
        obj.setTbNo(headIn.getString("TBNo_"));
        obj.setIt(headIn.getInt("It_"));
        obj.setField(headIn.getString("Field_"));
        obj.setFieldName(headIn.getString("FieldName_"));
        obj.setLog(headIn.getString("Log_"));
        obj.setNewValue(headIn.getString("NewValue_"));
        obj.setOldValue(headIn.getString("OldValue_"));
        obj.save(this);
        return true;
    }

    public static void main(String[] args) {
        // Running this class directly builds the service signature source for it.
        ServiceSign.buildSourceCode(TAppTranDA.class);
    }

    public DataSet searchLotNo(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(tbNo));
        // 获取采购单
        EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        // 获取 t_proday_detail 数据
        EntityMany<ProdayDetailEntity> prodayDetail = EntityMany
                .open(handle, ProdayDetailEntity.class, tbNo);
        // A voided order (status -1) with no lot details yet returns an empty OK result, so no new
        // lot numbers are generated for it.
        if (prodayDetail.isEmpty() && purHeadEntity.get().getStatus_() == -1) {
            return new DataSet().setOk();
        }
        // cdsTmp holds the existing details and is used below to skip parts that already have lot
        // rows.
        DataSet cdsTmp = prodayDetail.dataSet();
        // 获取采购单详情
        EntityMany<PurBodyEntity> purBodyEntity = EntityMany.open(handle, PurBodyEntity.class, tbNo);
        // 获取启用批号的商品信息
        Map<String, PartinfoEntity> partMap = EntityMany
                .open(handle, PartinfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("UseLotNumber_", true)).stream()
                .collect(Collectors.toMap(PartinfoEntity::getCode_, m -> m));
        String start = "JR-Y";
        // 获取到最大编号
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select BoxNo_ from %s", "t_proday_detail");
        // The highest BoxNo_ is looked up among this company's details with today's AppDate_ and a
        // LotNo_ starting with the prefix, so box numbers restart each day.
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();
        // No matching row means numbering starts from 0 and the first new box gets 1.
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        String no = "0000";
        // 获取格式化的日期
        var date = new Datetime().format("yyMMdd");
        // 开始循环
        for (PurBodyEntity dsB : purBodyEntity) {
            String partCode = dsB.getPartCode_();
            // 判断是否已存在
            if (cdsTmp.locate("TBNo_;PartCode_", dsB.getTBNo_(), partCode)
                    || !partMap.containsKey(partCode)) {
                continue;
            }
            // Every new line takes the next number, so boxes created in one call are consecutive.
            lastNo++;
            // 生成boxNo
            String newBoxNo = no + lastNo;
            // 获取启用批号的商品信息单个
            var part = partMap.get(dsB.getPartCode_());
            prodayDetail.insert(item -> {
                item.setTBNo_(tbNo);
                item.setPartCode_(dsB.getPartCode_());
                item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                // The lot number is the prefix, the yyMMdd date and the box number, e.g. "JR-Y" +
                // "240315" + "00007".
                item.setLotNo_(start + date + item.getBoxNo_());
                item.setNum_(dsB.getNum_());
                item.setEnDesc_(part.getEnDesc_());
            });
        }
        // 获取 t_proday_detail 数据
        MysqlQuery query5 = new MysqlQuery(handle);
        query5.add("select d.UID_,d.PartCode_,d.TBNo_,d.LotNo_,d.Num_,p.Desc_,p.Spec_,d.EnDesc_,d.Remark_");
        query5.add("from %s d", "t_proday_detail");
        // The inner join drops detail rows whose part code has no PartInfo record in the same
        // company.
        query5.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query5.addWhere().eq("d.CorpNo_", handle.getCorpNo()).eq("d.TBNo_", tbNo).build();
        // 排序
        query5.add("order by d.PartCode_,d.BoxNo_");
        query5.open();
        // The result is read back from the table after the inserts so it includes both old and new
        // rows, ordered by part and box.
        return query5.setState(1).disableStorage();
    }

    /**
     * 删除批号明细
     */
    public DataSet deleteLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun(Lang.as("记录号不允许为空！"), Utils.isEmpty(uid));
            EntityOne<ProdayDetailEntity> prodayDetail = EntityOne.open(handle, ProdayDetailEntity.class, where -> {
                where.eq("UID_", uid);
            });
            DataValidateException.stopRun(Lang.as("记录不存在，无法删除"), prodayDetail.isEmpty());
            String tbNo = prodayDetail.get().getTBNo_();
            EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
            // Details may be changed only while the order is neither active (1) nor voided (-1).
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已生效！,不允许删除数据"), tbNo), purHeadEntity.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已作废！,不允许删除数据"), tbNo), purHeadEntity.get().getStatus_() == -1);
            prodayDetail.delete();
            // The order lines and header totals are recalculated inside the same transaction, so
            // the deletion and the new totals are stored together.
            updatePurB(handle, tbNo, purHeadEntity);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 保存批号明细
     */
    public DataSet saveLotNoDetail(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
            EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已生效！,不允许修改数据"), tbNo), purHeadEntity.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已作废！,不允许修改数据"), tbNo), purHeadEntity.get().getStatus_() == -1);
            // 批量修改
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                DataValidateException.stopRun(Lang.as("数量必须为数字,请重新输入!"), Utils.isNotNumeric(dataIn.getString("Num_")));
                // 判断是否存在
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid)).isEmptyThrow(() -> new DataValidateException(Lang.as("明细不存在！无法修改！")));
                String enDesc = dataIn.getString("EnDesc_");
                entityOne.update(item -> {
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setEnDesc_(enDesc);
                });
            }
            // This runs once after all rows, so totals reflect the full set of edited quantities.
            updatePurB(handle, tbNo, purHeadEntity);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 更新采购单身
     *
     * @param handle        上下文
     * @param tbNo          单号
     * @param purHeadEntity 采购单头
     */
    public void updatePurB(IHandle handle, String tbNo, EntityOne<PurHeadEntity> purHeadEntity) throws WorkingException, DataValidateException {
        //获取当前单号与商品分组后的总数量(通过t_proday_detail 表获取)
        MysqlQuery ds = new MysqlQuery(handle);
        // Detail quantities are summed per part, giving each order line its new total quantity.
        ds.add("select PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("group by PartCode_");
        ds.open();
        // 获取采购单详情
        EntityMany<PurBodyEntity> purBodyEntity = EntityMany.open(handle, PurBodyEntity.class, tbNo);
        // 是否订购了币别汇率菜单
        var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        double toriAmount = 0;
        double tboxAmount = 0;
        // 更新采购单身中对应商品的数量
        for (var dsB : purBodyEntity) {
            // Lines whose part has no detail rows keep their quantity and amounts but still count
            // in the totals below.
            if (ds.locate("PartCode_", dsB.getPartCode_())) {
                dsB.setNum_(ds.getDouble("Num_"));
                // Num1_ is the quantity in the second unit, e.g. Num_ 120 with Rate1_ 12 gives
                // Num1_ 10.
                dsB.setNum1_(ds.getDouble("Num_") / dsB.getRate1_());
                // A line with a positive SpareNum_ is treated as spare: its spare quantity follows
                // the new total and it carries no amount.
                if (dsB.getSpareNum_() > 0) {
                    dsB.setSpareNum_(ds.getDouble("Num_"));
                    dsB.setOriAmount_(0);
                    dsB.setBoxOriAmount_(0);
                } else {
                    dsB.setSpareNum_(0);
                    // 计算金额
                    if (isOrderMenu) {
                        // Amount is unit price times quantity, e.g. OriUP_ 2.5 and Num_ 120 give
                        // 300; the box amount uses BoxOriUP_ times Num1_.
                        dsB.setOriAmount_(
                                currencyRate.formatAmount(handle, purHeadEntity.get().getCurrency_(),
                                        dsB.getOriUP_() * dsB.getNum_()));
                        dsB.setBoxOriAmount_(
                                currencyRate.formatAmount(handle, purHeadEntity.get().getCurrency_(),
                                        dsB.getBoxOriUP_() * dsB.getNum1_()));
                    } else {
                        dsB.setOriAmount_(dsB.getOriUP_() * dsB.getNum_());
                        dsB.setBoxOriAmount_(dsB.getBoxOriUP_() * dsB.getNum1_());
                    }
                }
                dsB.post();
            }
            // The running totals are rounded to four decimals at each step.
            toriAmount = Utils.roundTo(toriAmount + dsB.getOriAmount_(), -4);
            tboxAmount = Utils.roundTo(tboxAmount + dsB.getBoxOriAmount_(), -4);
        }
        // 修改采购单头档
        var item = purHeadEntity.get();
        if (!isOrderMenu) {
            item.setAmount_(toriAmount);
            item.setTOriAmount_(toriAmount);
        } else {
            // Amount_ stays in the order currency while TOriAmount_ is converted with ExRate_ into
            // the default currency, e.g. 300 at ExRate_ 7 gives 2100.
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), toriAmount));
            item.setTOriAmount_(
                    currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                            toriAmount * item.getExRate_()));
        }
        // The box total is stored without currency rounding in both modes.
        item.setBoxAmount_(tboxAmount);
        item.post();
    }

    /**
     * 复制批号明细
     */
    public DataSet copyLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            // Only an exact empty string is rejected here.
            DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));
            EntityOne<ProdayDetailEntity> prodayOne = EntityOne.open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid));
            DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), prodayOne.isEmpty());
            String tbNo = prodayOne.get().getTBNo_();
            EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已生效！,不允许复制数据"), tbNo), purHeadEntity.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已作废！,不允许复制数据"), tbNo), purHeadEntity.get().getStatus_() == -1);
            String start = "JR";
            // 获取到最大编号
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            // This lookup matches any lot number beginning with "JR", which includes those
            // generated with the "JR-Y" prefix, so copies continue the same daily box sequence.
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            EntityMany<ProdayDetailEntity> prodayDetail = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
            // The increment is done here, so the first copy of the day gets box 1 and otherwise
            // max plus one.
            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            // Five zeros are prefixed and the last five characters kept, e.g. lastNo 8 gives
            // "00008".
            String no = "00000";
            // 获取格式化的日期
            var date = new Datetime().format("yyMMdd");
            // 生成boxNo
            String newBoxNo = no + lastNo;
            // The copy reuses the source row's part, quantity, English description and remark but
            // gets a new box and lot number.
            prodayDetail.insert(item -> {
                item.setTBNo_(tbNo);
                item.setPartCode_(prodayOne.get().getPartCode_());
                item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                item.setLotNo_(start + date + item.getBoxNo_());
                item.setNum_(prodayOne.get().getNum_());
                item.setEnDesc_(prodayOne.get().getEnDesc_());
                item.setRemark_(prodayOne.get().getRemark_());
            });
            // Copying adds quantity to the part, so the order line and header totals are
            // recomputed before commit.
            updatePurB(handle, tbNo, purHeadEntity);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 获取采购单据信息、产品信息、批号、数量、备注信息
     */
    public DataSet getLotNoDetailData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, PartNotFindException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun(Lang.as("记录号不允许为空！"), Utils.isEmpty(uid));
        // 获取批号明细数据
        EntityOne<ProdayDetailEntity> proday = EntityOne.open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid));
        DataValidateException.stopRun(Lang.as("记录不存在，无法获取打印数据"), proday.isEmpty());
        // 声明输出DS
        DataSet dataOut = new DataSet();
        String tbNo = proday.get().getTBNo_();
        EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
        dataOut.head().setValue("TBNo_", tbNo);
        // 单据日期
        dataOut.head().setValue("TBDate_", purHeadEntity.get().getTBDate_());
        String partCode = proday.get().getPartCode_();
        // 获取商品数据
        PartinfoEntity entity = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        dataOut.append();
        // Only these fields of the detail row go to the output; description and specs come from
        // the part record.
        dataOut.copyRecord(proday.current(), "LotNo_", "Num_", "Remark_", "EnDesc_");
        dataOut.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
        dataOut.setValue("EnSpec_", entity.getEnSpec_());
        // 产品备注
        dataOut.setValue("PRemark", entity.getRemark_());
        return dataOut.setState(1);
    }

    /**
     * 交期变更
     *
     * @param handle 上下文
     * @param dataIn 包含以下字段的 DataSet 数据集：<br>
     *               <li>TBNo_      <span style="margin-left:42px;" />String       <span style="margin-left:10px;" />采购单号</li>
     *               <li>ReceiveDate_ <span style="margin-left:9px;" />Datetime     <span style="margin-left:10px;" />未收货日期/交期</li>
     * @return 包含以下字段的 DataSet 数据集：<br>
     *　　　　　　　　无
     */
    public DataSet changeReceiveDate(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        // An empty input is reported as a message, not an exception.
        if (dataIn.eof()) {
            return dataOut.setMessage(Lang.as("传入数据为空，无法进行交期变更"));
        }
        //获取采购单号
        List<String> tbNos = dataIn.records().stream()
            .map(record -> record.getString("TBNo_"))
            .distinct()
            .toList();
        Datetime receiveDate = dataIn.head().getDatetime("ReceiveDate_");
        if (receiveDate.isEmpty()) {
            return dataOut.setMessage(Lang.as("交期不允许为空！"));
        }
        // All matching order headers get the same date regardless of their status.
        EntityMany.open(handle,PurHeadEntity.class, (Consumer<SqlWhere>) where -> where.in("TBNo_",tbNos))
            .updateAll(item -> {
                item.setReceiveDate_(receiveDate);
            });
        return dataOut.setOk();
    }
}
