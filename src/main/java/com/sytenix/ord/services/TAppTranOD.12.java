package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.SecurityPolice;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.sign.AdminServices;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    @Autowired
    private UserList userList;

    // 提供用于在销售转生产时的插件
    public interface Plugin_TAppTranOD_createMK extends Plugin {
        public void createMKH_attachHead(DataRow head, DataSet dataIn);

        public DataRow createMKH_attachCusInfo(IHandle handle, DataSet dataIn) throws DataException;
    }

    /**
     * 订单转制造单
     */
    @Override
    public boolean createMKByOD() throws DataException {
        DataSet dataIn = this.dataIn();
        // An empty request stops here, before any query or transaction is opened.
        DataValidateException.stopRun(Lang.as("\u8f6c\u5355\u8bb0\u5f55\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), dataIn.eof());
        MysqlQuery dsB;
        DataSet dataSet = new DataSet();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            double num = dataIn.getDouble("Num_");
            dsB = openOrdB(tbNo, it);
            // A missing order line stops the whole batch before anything is written.
            if (dsB.eof()) {
                throw new WorkingException(String.format(Lang.as("\u8ba2\u5355 %s \u5e8f %s \u4e0d\u5b58\u5728"), tbNo, it));
            }
            // The remaining quantity is the ordered amount minus what earlier conversions already
            // moved; for example Num_ 100 with ODToMKNum_ 60 leaves 40 to convert.
            double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");
            //若转制造指定数量比可转制造数量多,则转可转制造数量
            if (num >= waitNum && !"214011".equals(getCorpNo())) { //定制帐套转制令无限制
                num = waitNum;
            }
            // For account 214011 only the first line of each part code is kept, so a later line
            // with the same part adds nothing to the production order, yet its order line is still
            // updated below.
            if ("214011".equals(getCorpNo())) {
                //定制帐套物料去重
                if (!dataSet.locate("PartCode_", dsB.getString("PartCode_"))) {
                    dataSet.append();
                    dataSet.copyRecord(dsB.current());
                    dataSet.setValue("Num", num);
                }
            } else {
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                dataSet.setValue("Num", num);
            }
        }

        // The order lines are re-read and their caps recomputed inside the transaction, so the
        // saved quantities match the rows just locked, not the snapshot taken while building the
        // lines.
        try (Transaction tx = new Transaction(this)) {
            //生成制造单
            String mkNo = createMK(dataSet);
            //更新订单数量信息
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                double num = dataIn.getDouble("Num_");
                dsB = openOrdB(tbNo, it);
                double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");
                //若转制造指定数量比可转制造数量多,则转可转制造数量
                if (num >= waitNum && !"214011".equals(getCorpNo())) {//定制帐套转制令无限制
                    num = waitNum;
                }
                dsB.edit();

                // Production order numbers accumulate as a comma-joined list, so an order line
                // converted twice holds both numbers.
                if (!"".equals(dsB.getString("MKNos_"))) {
                    dsB.setValue("MKNos_", dsB.getString("MKNos_") + "," + mkNo);
                } else {
                    dsB.setValue("MKNos_", mkNo);
                }
                // The converted total grows by the capped amount, so with the cap in place it
                // never passes Num_ outside account 214011.
                dsB.setValue("ODToMKNum_", dsB.getDouble("ODToMKNum_") + num);
                dsB.post();
            }
            //提交
            tx.commit();
            // The new number is returned only after the commit succeeds.
            dataOut().head().setValue("MKNo_", mkNo);
        }
        return true;
    }

    private MysqlQuery openOrdB(String tbNo, String it) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("It_", it);
        f.add("select * from %s", "OrdB");
        return f.open();
    }

    /**
     * 查询订单制造分析
     */
    @Override
    public boolean searchODMakeAnalysis() throws DataException {
        // Both result sets are appended to the same output, so order lines still to be made come
        // first, then production list lines still to be requested.
        this.searchOD();
        this.searchMakelistB();
        return true;
    }

    // 复制批发订单
    @Override
    public boolean copySaleOrder() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String tbNoH = headIn.getString("TBNoH_");

            //权限检查
            if (!SecurityPolice.check(this, "sell.order.wholesale", "update"))
                throw new PassportCheckException(Lang.as("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u64cd\u4f5c\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u4f5c\u4e1a\uff01"));

            // Every requested line must exist; the first missing one aborts the copy and the
            // transaction rolls back.
            DataSet dataSet = new DataSet();
            dataIn().first();
            while (dataIn().fetch()) {
                String tbNo = dataIn().getString("TBNo_");
                int it = dataIn().getInt("It_");
                BuildQuery fB = new BuildQuery(this);
                fB.byField("CorpNo_", getCorpNo());
                fB.byField("TBNo_", tbNo);
                fB.byField("It_", it);
                fB.add("select * from %s", "OrdB");
                MysqlQuery cdsOrdB = fB.open();
                String errorMsg = String.format(Lang.as("\u8ba2\u5355 %s-%s \u4e0d\u5b58\u5728"), tbNo, it);
                DataValidateException.stopRun(errorMsg, cdsOrdB.eof());
                dataSet.append();
                dataSet.copyRecord(cdsOrdB.current());
            }

            BuildQuery fH = new BuildQuery(this);
            fH.byField("CorpNo_", getCorpNo());
            fH.byField("TBNo_", tbNoH);
            fH.add("select * from %s", "OrdH");
            MysqlQuery cdsOrdH = fH.open();
            DataValidateException.stopRun(String.format(Lang.as("\u8ba2\u5355 %s \u4e0d\u5b58\u5728"), tbNoH), cdsOrdH.eof());
            DataRow head = cdsOrdH.current();
            // 创建新订单
            String orderTBNo = createOD(this, dataSet, head);
            dataOut().head().setValue("TBNo_", orderTBNo);
            // 提交
            tx.commit();
        }
        return true;
    }

    /**
     * Both date bounds are required; searchMakelistB relies on this check having already run.
     */
    private void searchOD() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("\u8d77\u59cb\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("\u622a\u6b62\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_To"));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byBetween("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartSource_"))
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        // Only confirmed, finalized lines with a positive ToMK_ and quantity still unmade are
        // listed.
        f.byField("h.Status_", 1);
        f.byField("b.Final_", true);
        f.byParam("b.Num_<>b.MakeNum_ and b.ToMK_>0");
        f.add("select h.TBNo_,h.ManageNo_,h.CusCode_,b.PartCode_,pi.Desc_,pi.Spec_,b.Num_,b.MakeNum_,");
        f.add("c.ShortName_ as CusName_,ps.Stock_,pi.BomLevel_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
    }

    private void searchMakelistB() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", getCorpNo());
        f.byBetween("ml.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        // Lines whose needed quantity is already fully requested, or whose PurStatus_ is not
        // positive, are left out.
        f.byParam("ml.NeedNum_<>ml.ReqNum_ and ml.PurStatus_>0");
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"ml.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartSource_"))
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        f.add("select ml.OrdNo_ as TBNo_,ml.PartCode_,pi.Desc_,pi.Spec_,ps.Stock_,ml.NeedNum_ as Num_,");
        f.add("ml.ReqNum_ as MakeNum_,c.ShortName_ as CusName_,h.CusCode_,h.ManageNo_,pi.BomLevel_");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s h on h.CorpNo_=ml.CorpNo_ and h.TBNo_=ml.OrdNo_", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=ml.CorpNo_ and ps.Code_=ml.PartCode_", "PartStock");
        f.setOrderText("order by ml.TBDate_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
    }

    /**
     * The built header and lines are handed to TAppTranOD_append, which returns the new order
     * number in its head.
     */
    private String createMK(DataSet dataSet) throws DataException {
        var pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranOD_createMK.class);
        DataSet dataIn = new DataSet();
                // head
        createMKH(dataIn, dataSet, pluginsList);
        //body
        createMKB(dataIn, dataSet);
        TAppTranOD_append od = Application.getBean(this, TAppTranOD_append.class);
        DataSet dataOut = od.execute(this, dataIn);
        return dataOut.head().getString("TBNo_");
    }

    /**
     * 装载制造单表头信息
     *
     * @param dataIn    制造单数据
     * @param dataSet   订单明细
     * @param pluginsList 插件
     * @throws ServiceExecuteException
     * @throws WorkingException
     * @throws DataException
     */
    private void createMKH(DataSet dataIn, DataSet dataSet,
                           List<Plugin_TAppTranOD_createMK> pluginsList) throws ServiceExecuteException, WorkingException, DataException {
        String whCode = DefaultCWCode.getString(this);
        DataRow head = dataIn.head();

        String cusCode = "";
        String cusName = "";
        // Without plugins a default production customer is used; with plugins the last plugin's
        // customer wins, since each overwrites the previous values.
        if (pluginsList.isEmpty()) {
            TAppCusInfo cusInfo = Application.getBean(this, TAppCusInfo.class);
            cusInfo.dataIn().head().setValue("CusName_", Lang.as("\u751f\u4ea7\u5ba2\u6237"));
            cusInfo.CusMKDefault();
            cusCode = cusInfo.dataOut().head().getString("CusCode_");
            cusName = cusInfo.dataOut().head().getString("CusName_");
        } else {
            for (Plugin_TAppTranOD_createMK plugin : pluginsList) {
                DataRow dataRow = plugin.createMKH_attachCusInfo(this, dataSet);
                cusCode = dataRow.getString("cusCode");
                cusName = dataRow.getString("cusName");
            }
        }

        head.setValue("CusCode_", cusCode);
        head.setValue("CusName_", cusName);
        head.setValue("RecCode_", cusCode);
        head.setValue("RecName_", cusName);
        // The delivery date defaults to three days from today.
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());

        DataRow headOut = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("\u751f\u4ea7\u8ba2\u5355"))).getHeadOutElseThrow();
        head.setValue("DeptCode_", headOut.getValue("DeptCode_"));
        head.setValue("SalesCode_", getUserCode());
        head.setValue("SellsName_", getSession().getUserName());

        //是否按客户设置业务员
        if (SalesValueByCusInfo.isOn(this)) {
            var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusInfoCode = cusCode;
            String code = cus.get(cusCode).orElseThrow(() ->
                    new DataQueryException(Lang.as("\u6ca1\u6709\u627e\u5230\u5ba2\u6237\u4ee3\u7801\uff1a%s"), cusInfoCode)).getSalesCode_();
            if (!Utils.isEmpty(code)) {
                head.setValue("SalesCode_", code);
                head.setValue("SellsName_", userList.getName(code));
            }
        }

        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);

        // 执行插件中的相关事件
        pluginsList.forEach(item -> item.createMKH_attachHead(head, dataSet));
    }

    /**
     * 装载制造单表体信息
     *
     * @param dataIn  制造单数据
     * @param dataSet 订单明细
     */
    private void createMKB(DataSet dataIn, DataSet dataSet) {
        // The two arrays pair up by position: the order's TBNo_ and It_ become the customer
        // purchase number and line, since It_ itself is renumbered below.
        String[] sourceFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_",
                "Rate1_", "CWCode_", "CurStock_", "OutDate_", "TBNo_", "It_", "Remark_"};
        String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_",
                "Rate1_", "CWCode_", "CurStock_", "OutDate_", "CusPurNo_", "CusPurIt_", "Remark_"};

        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), sourceFields, targetFields);
            dataIn.setValue("MakeNum_", dataSet.getDouble("Num"));
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", 0);
            dataIn.setValue("GoodUP_", 0);
            dataIn.setValue("OriUP_", 0);
            dataIn.setValue("InNum_", 0);
            // Line numbers restart from 1 in the order lines are appended.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            dataIn.setValue("IsFree_", false);
        }
    }

    /**
     * The most recently inserted order whose number starts with the given prefix decides the
     * suffix; for example a latest number ending in -2 yields -3, and a number without a dash
     * yields the prefix plus -1.
     */
    private String getNewTBNo(String tbNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", getCorpNo(), tbNo);
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a") + tbNo);
        }
        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1) {
            // The text after the first dash must be numeric, or parsing throws.
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        } else {
            return tbNo + "-1";
        }
    }

    //得到在途数量
    private double getWaitNum(String tbNo, int it) {
        double result = 0;
        final String TBTable_TranB1H = "TranB1H";
        final String TBTable_TranB1B = "TranB1B";

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.OrdNo_", tbNo);
        f.byField("b.OrdIt_", it);
        f.byParam("h.Status_=0 and h.Final_=0");
        f.add("select sum(b.Num_) as Num_ from %s b ", TBTable_TranB1B);
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", TBTable_TranB1H);
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            result = ds.getDouble("Num_");
        }
        return result;
    }


    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {

        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'",
                "OrdH", getCorpNo(), ATBNo);
        cdsTranH.open();

        // The header must exist before the lines are loaded, so an unknown number fails without
        // touching the line query.
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "OrdB", cdsTranH.getString("CorpNo_"), ATBNo);
        cdsTranB.open();
    }

}
