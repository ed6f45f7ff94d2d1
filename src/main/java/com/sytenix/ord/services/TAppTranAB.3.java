package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.queue.QueueCancelAP;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCancelHistoryCP;
import site.diteng.common.ap.queue.QueueCreateAP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.QueueAsyncTranIW;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    @Autowired
    private UserList userList;

    public boolean update_status() throws DataException {
        int newStatus = this.dataIn().head().getInt("Status_");
        String tbNo = this.dataIn().head().getString("TBNo_");
        String lockName = String.join(".", this.getCorpNo(), tbNo);
        DataRow headIn = this.dataOut().head();
        boolean result;
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), lockName);
             Transaction tx = new Transaction(this)) {
            if (!lock.requestLock("进货单生效/撤销/作废作业", 3000)) {
                throw new DataValidateException(lock.message());
            }
            switch (newStatus) {
                case 0 -> { // 取消生效
                    DitengCommon.mrNotFinishLock(this);
                    result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                }
                case 1 -> { // 生效进货单
                    DitengCommon.mrNotFinishLock(this);

                    TranABProcess obj = Application.getBean(this, TranABProcess.class);
                    boolean isSrcIS = this.dataIn().head().getBoolean("isSrcIS");
                    obj.dataIn().head().setValue("isSrcIS", isSrcIS);
                    obj.dataIn().head().setValue("isAsync", this.dataIn().head().getBoolean("isAsync"));
                    result = obj.updateFinal(cdsTranH, cdsTranB, tbNo);

                    // 判断是否待审核
                    if (obj.dataOut().head().hasValue("WorkFlow_"))
                        this.dataOut().head().setValue("WorkFlow_", true);

                    headIn = obj.dataOut().head();
                    this.dataOut().setMessage(obj.dataOut().message());
                }
                case -1 -> { // 撤销/作废
                    result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                }
                default -> throw new DataValidateException(
                        Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(newStatus));
            }
            if (result) {
                tx.commit();
            }
        }

        if (result) {
            // 是否有付款金额
            boolean isPay = headIn.getDouble("PayAmount_") != 0;

            // 取消生效时撤销应付
            if (newStatus == 0) {
                boolean isAsyncTranIW = cdsTranH.head().getBoolean("isAsyncTranIW");
                // 非异步时才取消应付
                if (!isAsyncTranIW) {
                    CreateBillEnum type = headIn.getEnum("createType", CreateBillEnum.class);
                    // 手动建立且无付款时无需处理
                    if (type != CreateBillEnum.手动建立 || isPay) {
                        // 手动建立且有付款时取消应付单
                        if (type == CreateBillEnum.手动建立 && isPay) {
                            SpringBean.get(QueueCancelAP.class).append(this, headIn);
                        } else {
                            boolean isHistory = type == CreateBillEnum.历史结转;
                            if (!isHistory) {
                                SpringBean.get(QueueCancelCP.class).append(this, headIn);
                            } else {
                                // 历史结转
                                SpringBean.get(QueueCancelHistoryCP.class).append(this, headIn);
                            }
                        }
                    }
                } else {
                    // 异步时推送取消到队列
                    String csmCorpNo = cdsTranH.head().getString("csmCorpNo");
                    AbstractObjectSyncQueue<RemoteSyncQueueData> queue = (AbstractObjectSyncQueue) Application.getBean(QueueAsyncTranIW.class);
                    queue.pushByCumsumer(this, csmCorpNo, data -> {
                        data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
                        data.setData(cdsTranH).setSrcTB(TBType.AB);
                    });
                }
            } else if (newStatus == 1) {
                // 自动建立应付单
                Boolean isAsyncTranIW = cdsTranB.head().getBoolean("isAsyncTranIW");
                if (!headIn.hasValue("WorkFlow_") && !isAsyncTranIW) {
                    boolean bool = FinanceTools2.getSupIncome(this, headIn.getString("SupCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出;
                    if (bool || isPay) {
                        if (!bool && isPay) {
                            SpringBean.get(QueueCreateAP.class).append(this, headIn);
                        } else
                            SpringBean.get(QueueCreateCP.class).append(this, headIn);
                    }
                }

                if (isAsyncTranIW) {
                    // 异步时推送生效到队列
                    String csmCorpNo = cdsTranB.head().getString("csmCorpNo");
                    AbstractObjectSyncQueue<RemoteSyncQueueData> queue = (AbstractObjectSyncQueue) Application.getBean(QueueAsyncTranIW.class);
                    queue.pushByCumsumer(this, csmCorpNo, data -> {
                        data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
                        data.setData(cdsTranB).setSrcTB(TBType.AB);
                    });
                }
            }
            if (!headIn.hasValue("WorkFlow_") && (newStatus == 0 || newStatus == 1)) {
                // 移动加权平均更新存货成本价
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    CostPriceData data = new CostPriceData(tbNo, newStatus);
                    QueueCostPrice queue = SpringBean.get(QueueCostPrice.class);
                    queue.appendToLocal(this, data);
                }
                // 同步到 U9
                var task = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
                if (task.isPresent()) {
                    task.get().syncToU9(this, tbNo, newStatus);
                }
            }
        }
        return result;
    }

    public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));

        BatchScript bs = new BatchScript(this);
        DataSet ds = this.dataIn();
        while (ds.fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "TranA2H",
                    status, escapeSql(head.getString("CorpNo_")), escapeSql(ds.getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    private static String escapeSql(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 转出价格查询
     *
     * @return 返回一个布尔型变量，表示查询结果是否成功
     */
    public boolean Search_ABOutUP() {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.TBNo_", this.dataIn().head().getString("TBNo_"));
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.add("select b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.Remark_,");
        f.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_ from %s b ", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=N'%s' and pi.CorpNo_=N'%s' and b.PartCode_=pi.Code_ ", "PartInfo", this.getCorpNo(), this.getCorpNo());
        f.setOrderText("order by b.It_");
        var cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 获取进货单打印数据
     *
     * @return 返回一个布尔类型，表示是否执行成功
     * @throws DataValidateException 如果校验输入数据失败，则抛出该异常
     */
    public boolean GetDetailData1() throws DataValidateException, ServiceExecuteException {
        ReportOptions app = new ReportOptions(this);
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空！"));
        }
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        // 后续需要使用同一个查询对象进行不同sql的查询，故为了方便管理将这写成了局部变量
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 查询单头
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.WHCode_,h.RecCode_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.FastMail_,h.Tax_,h.TaxRate_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            // 查询收货地址
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s", "supinfo");
            cdsAddr.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), recCode);
            cdsAddr.open();
            // 将数据存入datasetOut中
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("SalesName", this.getSession().getUserName());
            cdsTranH.setValue("Tax_", cdsTmp.getDouble("Tax_"));
            cdsTranH.setValue("TaxRate_", cdsTmp.getDouble("TaxRate_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
        }
        cdsTmp.clear();
        // 查询单身
        cdsTmp.add("select b.*,pi.DefaultCW_ as PartDefaultCW from %s b", "TranA2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);
        MysqlQuery ds = new MysqlQuery(this);
        boolean getPurInfo = CorpConfig.printABBCGetPurInfo(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 赠品单独标注
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
            }
            // 去除料号开始的7位
            if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo())) {
                cdsTranB.setValue("PartCode", Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }
            cdsTranB.setValue("WHCode_", cdsTranB.getString("CWCode_"));
            if (!showInUP) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
            if (getPurInfo) {
                // 查询采购单信息
                setPurInfo(cdsTranB);
            }
            // 单头显示采购单的管理编号
            if ("204017".equals(this.getCorpNo()) && cdsTranB.recNo() == 1)
                cdsTranH.setValue("DAIssue", getManageNo(ds, cdsTranB.getString("PurNo_")));
            // 备注显示采购单的管理编号
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                cdsTranB.setValue("Remark_", getManageNo(ds, cdsTranB.getString("PurNo_")));
            }

            if ("212012".equals(this.getCorpNo())){
                cdsTranB.setValue("Remark_",  cdsTranB.getString("PurNo_"));
            }

            // 显示配置表信息
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)){
                setConfigInfo(cdsTranB);
            }
            if (!cdsTranB.current().hasValue("DefaultCW_")) {
                cdsTranB.setValue("DefaultCW_", cdsTranB.getString("PartDefaultCW"));
            }
        }
        cdsTranB.first();

        // 按品名规格排序并重排序号
        if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
            cdsTranB.setSort("Desc_", "Spec_");

            while (cdsTranB.fetch()) {
                cdsTranB.setValue("It_",cdsTranB.recNo());
            }

        }
        return true;
    }

    /**
     * 查询进货单明细
     *
     * @param headIn 装有表头信息的 DataRow 对象
     * @return 返回一个 DataSet 对象，包含明细项的数据
     */
    public DataSet GetDetailData2(IHandle handle, DataRow headIn) {
        var dataOut = new DataSet();
        try {
            this.setSession(handle.getSession());
            this.dataIn().head().copyValues(headIn);
            this.search();
        } catch (ServiceExecuteException e) {
            return dataOut.setMessage(e.getMessage());
        }
        List<String> list = this.dataOut().records().stream().map(item -> item.getString("TBNo_")).toList();
        if (list.size() == 0) {
            return dataOut.setOk();
        }

        // 查询明细资料
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,h.TBDate_,h.Status_,h.Tax_,h.TaxRate_,h.Remark_ as HRemark_,h.SupCode_,");
        ds.add("h.ManageNo_");
        ds.add("from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).in("h.TBNo_", list).build();
        ds.openReadonly();
        dataOut.appendDataSet(ds);

        // 采用缓存的技术加快打印速度
        var supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        var purHeadList = EntityQuery.findBatch(handle, PurHeadEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            if (dataOut.current().hasValue("PurNo_")) {
                var pur = purHeadList.get(dataOut.getString("PurNo_"));
                dataOut.setValue("PurManageNo", pur.isPresent() ? pur.get().getManageNo_() : "");
            }
        }
        return dataOut.setOk();
    }

    /**
     * 设置配置信息到dataSet中
     */
    private void setConfigInfo(DataSet dataOut) {
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            dataOut.setValue("PartModel_", "");
            dataOut.setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "");
            dataOut.setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        // 获取挂接的出货指令
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ODManageNo_ from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            dataOut.setValue("PartModel_", "");
            dataOut.setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "");
            dataOut.setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        String manageNo = ds.getString("ODManageNo_");
        dataOut.setValue("ODManageNo_", manageNo);
        ds.clear();
        ds.add("select PartModel_,ConfigML_,ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
        ds.add("where CorpNo_='%s' and ManageNo_='%s'", getCorpNo(), manageNo);
        ds.openReadonly();
        if (!ds.eof())
            dataOut.copyRecord(ds.current());
    }

    /**
     * 获取采购单对应的ManageNo
     */
    private String getManageNo(MysqlQuery ds, String purNo) {
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        ds.clear();
        ds.add("select ManageNo_ from %s", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * 查询采购单信息，并把数据填入dataOut中
     */
    private void setPurInfo(DataSet dataOut) {
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Num_,InNum_,(Num_-InNum_+RetNum_) as NotFNum from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        dataOut.setValue("PurNum", ds.getDouble("Num_"));
        dataOut.setValue("InNum", ds.getDouble("InNum_"));
        dataOut.setValue("NotFNum", ds.getDouble("NotFNum"));
    }

}
