package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    private UserList userList;

    public interface Plugin_TAppTranDA_GetDetailData extends Plugin {
        void addBodyField(IHandle handle, DataSet cdsTranB, DataSet cdsTmp);
    }

    /**
     * 组装打印单据表头
     *
     * @param tbNo
     * @param cdsTmp
     * @param app
     * @return
     */
    private DataRow setHeadData(String tbNo, MysqlQuery cdsTmp, ReportOptions app) {
        var cdsTranH = new DataRow();
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("SupCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_,SupAccountNo_,PayDays_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo", this.getCorpNo(), Utils.safeString(recCode));
            cdsAddr.open();

            MysqlQuery bankInfo = new MysqlQuery(this);
            bankInfo.add("select Name_,AccountNo_,Code_,Remark_");
            bankInfo.add("from %s where CorpNo_='%s' and SupCode_='%s' and AccountNo_='%s'", "sup_bank_info", this.getCorpNo(), Utils.safeString(recCode), Utils.safeString(cdsAddr.getString("SupAccountNo_")));
            bankInfo.open();
            String bankName = null;
            String accountNo = null;
            String bankCode = null;
            String bankRemark = null;
            if (!bankInfo.eof()) {
                bankName = bankInfo.getString("Name_");
                accountNo = bankInfo.getString("AccountNo_");
                bankCode = bankInfo.getString("Code_");
                bankRemark = bankInfo.getString("Remark_");
            }
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("Name_", cdsTmp.getString("Name_"));
            cdsTranH.setValue("PayType_", cdsTmp.getString("PayType_"));
            cdsTranH.setValue("PayDays_", cdsAddr.getString("PayDays_"));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("OurTel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));
            cdsTranH.setValue("ReportRemark_", cdsTmp.getString("ReportRemark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            cdsTranH.setValue("PayRemark_", cdsTmp.getString("PayRemark_"));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
            cdsTranH.setValue("BankName_", bankName);
            cdsTranH.setValue("AccountNo_", accountNo);
            cdsTranH.setValue("BankCode_", bankCode);
            cdsTranH.setValue("BankRemark_", bankRemark);
            var appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("UserMobile_", userList.get(appUser).map(UserInfoEntity::getMobile_).orElse(""));

            // 指定帐套的电话后附加传真
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_") + Lang.as("　传真：") + cdsAddr.getString("Fax_"));
            } else {
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            }
            String printUser = userList.getName(this.getUserCode());
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);

            // 指定帐套的 SalesName 显示传真
            if ("214007".equals(this.getCorpNo())) {
                cdsTranH.setValue("SalesName", cdsAddr.getString("Fax_"));
            } else {
                var saleName = cdsTmp.getString("SalesCode_");
                String salesName = userList.getName(saleName);
                cdsTranH.setValue("SalesName", Utils.isEmpty(salesName) ? saleName : salesName);
            }

            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            var updateUser = cdsTmp.getString("UpdateUser_");
            var updateName = userList.getName(updateUser);
            cdsTranH.setValue("UpdateUser_", Utils.isEmpty(updateName) ? updateUser : updateName);
            var userMobile = userList.get(updateUser).map(UserInfoEntity::getMobile_).orElse("");
            cdsTranH.setValue("UpdateUserMobile", userMobile);
        }
        // 公司抬头
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        // 公司编号
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        // 指定帐套显示工作流核准人
        if ("224005".equals(this.getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_", "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(), Utils.safeString(tbNo));
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                var wf = new StringBuilder();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format(Lang.as("%s已核准\n"), userList.getName(cdsTmp.getString("FlowUser_"))));
                }
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }
        return cdsTranH;
    }

    /**
     * 按传入的单号取得打印用的表头与表体
     *
     * @param dataIn
     * @return
     */
    @Override
    public DataSet GetDetailDatas(IHandle handle, DataSet dataIn) {
        var dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        var headIn = dataIn.head();
        if (headIn.hasValue("UserCode_"))
            this.getSession().setProperty("user_code", headIn.getString("UserCode_"));
        ReportOptions app = new ReportOptions(this);

        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // 获取报表表头
            cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
            cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
            cdsTmp.add("h.PayRemark_,h.Currency_,h.MakeNo_");
            cdsTmp.add("from %s h", "PurH");
            cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
            cdsTmp.open();

            // 获取所有插件
            List<Plugin_TAppTranDA_GetDetailData> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranDA_GetDetailData.class);
            // 设置打印表头
            headOut.copyValues(setHeadData(tbNo, cdsTmp, app));
            // 设置打印表体
            dataOut.appendDataSet(setBodyDatas(tbNo, pluginsList, cdsTmp, headOut, app));
        }
        return dataOut.setOk();
    }

    @Override
    public boolean GetDetailDataList() throws UserNotFindException {
        DataSet dataSet = this.dataIn();
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        MysqlQuery cdsTmp = new MysqlQuery(this);

        // 获取主表
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,h.PayRemark_,h.Currency_");
        cdsTmp.add("from %s h", "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), Utils.safeString(dataSet.getString("tbNo")));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("SupCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo", this.getCorpNo(), Utils.safeString(recCode));
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));

            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));

            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));

            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));

            String printUser = userList.getName(this.getUserCode());
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("SalesName", userList.getName(cdsTmp.getString("SalesCode_")));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
        }

        ReportOptions app = new ReportOptions(this);
        // 公司抬头
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        // 公司编号
        cdsTranH.setValue("CorpNo_", getCorpNo());

        // 指定帐套显示工作流核准人
        if ("224005".equals(getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_", "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(), Utils.safeString(dataSet.getString("tbNo")));
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                var wf = new StringBuilder();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format(Lang.as("%s已核准\n"), userList.getName(cdsTmp.getString("FlowUser_"))));
                }
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("tbNo");
            int it = dataSet.getInt("it");

            cdsTmp.clear();
            // 获取报表表体
            cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
            cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.Remark_ as PartRemark,");
            cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,h.ManageNo_");
            cdsTmp.add("from %s b", "PurB");
            cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurH");
            cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", this.getCorpNo(), Utils.safeString(tbNo), it);
            cdsTmp.open();

            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_",
                    "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_", "Rate1_", "Num1_", "Num_", "Remark_",
                    "ReceiveDate_", "SupAccept_", "Class1_", "EnDesc_", "EnSpec_", "Volume_", "OriUP_",
                    "OriAmount_", "ManageNo_"}); // 货号

            // 设定不显示单价
            if (app.getShowInUP() == UserPriceControlEnum.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // 带出赠品
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0))
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
        }

        // 按品名、规格排序
        cdsTranB.setSort(new String[]{"Desc_", "Spec_"});
        return true;
    }

    /**
     * 按管理编号检查采购单是否已导入
     *
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    @Override
    public boolean Search_DA_With_RRPTBNo() throws DataValidateException, DataQueryException {
        DataSet dataSet = this.dataIn();
        DataRow headIn = dataSet.head();

        String TBNo;
        TBNo = headIn.getString("TBNo_");
        if ("".equals(TBNo))
            throw new DataValidateException(Lang.as("采购单号不允许为空，请确认！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_ from %s where CorpNo_=N'%s' and ManageNo_=N'%s' and Status_>=0", "PurH", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        if (cdsTmp.eof()) {
            throw new DataQueryException(Lang.as("该ERP采购单未导入系统，请确认！"));
        }
        boolean Result = true;
        return Result;
    }

    @Override
    public boolean GetShoppingCartDetail() throws DataValidateException {
        String ATBNo;
        DataRow headIn = this.dataIn().head();
        String SupCode = headIn.getString("SupCode_");
        ATBNo = getExistsPurNo(SupCode);

        if ("".equals(ATBNo))
            throw new DataValidateException(Lang.as("您还没有往购物车里添加任何商品！"));

        BuildQuery f = new BuildQuery(this);

        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.SupCode_", SupCode);
        f.byField("h.TBNo_", ATBNo);

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=N'%s' and h.SupCode_=si.Code_ ", "supinfo", getCorpNo());

        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);

        return true;
    }

    @Override
    public boolean RemovePartFromCart() {
        try (Transaction tx = new Transaction(this)) {
            String ATBNo;
            int AIt;

            DataRow headIn = this.dataIn().head();
            ATBNo = headIn.getString("TBNo_");
            AIt = headIn.getInt("It_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_=N'%S' and TBNo_=N'%s' and It_=%d", "PurB", getCorpNo(), Utils.safeString(ATBNo),
                    AIt);
            cdsTmp.open();

            if (!cdsTmp.eof())
                cdsTmp.delete();

            tx.commit();
        }

        return true;
    }

    /**
     * 更新采购单明细的审核状态，并按需生效采购单
     */
    @Override
    public boolean ApprovalDA() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            var NewStatus = dataIn.head().getInt("NewStatus_");

            dataIn.first();
            while (!dataIn.eof()) {
                String TBNo = dataIn.getString("TBNo_");
                String PartCode = dataIn.getString("PartCode_");
                int It = dataIn.getInt("It_");
                UpdatePurB(TBNo, PartCode, It, NewStatus);

                dataIn.next();
            }

            // 生效采购单
            if (dataIn.head().getBoolean("TakeEffect")) {
                List<String> tbNos = dataIn.records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
                for (String tbNo : tbNos) {
                    ServiceSign svr = TradeServices.TAppTranDA.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                    if (svr.isFail())
                        throw new DataValidateException(svr.message());
                }
            }
            tx.commit();
        }
        return true;
    }

}
