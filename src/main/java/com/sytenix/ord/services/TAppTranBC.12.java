package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    @Autowired
    private UserList userList;

    public boolean getPrintCWData() throws DataValidateException, ParseException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // 确认传入的单号
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), "".equals(tbNo));
        String printCWAccount = headIn.getString("PrintCWAccount_");
        DataValidateException.stopRun(Lang.as("打印机帐号不允许为空！"), "".equals(printCWAccount));
        // 查询表头内容（TranB1H表）
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select TBNo_,TBDate_,CusCode_,RecCode_,Remark_,Contact_,Address_,Tel_,AppUser_ from %s ",
                "TranB1H");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new DataValidateException(String.format(Lang.as("销售单号 %s 不存在，无法打印！"), tbNo));
        String recCode = cdsTranH.getString("CusCode_");
        if (!"".equals(cdsTranH.getString("RecCode_")))
            recCode = cdsTranH.getString("RecCode_");
        // 查询此客户的资料
        MysqlQuery cdsAddr = new MysqlQuery(this);
        cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Remark_ ");
        cdsAddr.add("from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), recCode);
        cdsAddr.open();
        // 向 dataOut 输出表头数据
        dataOut().head().copyValues(cdsTranH.current());
        // 设置联系人
        if (!"".equals(cdsTranH.getString("Contact_")))
            dataOut().head().setValue("Contact_", cdsTranH.getString("Contact_"));
        else
            dataOut().head().setValue("Contact_", cdsAddr.getString("Contact_"));
        // 设置送货地址
        if (!"".equals(cdsTranH.getString("Address_")))
            dataOut().head().setValue("Address_", cdsTranH.getString("Address_"));
        else
            dataOut().head().setValue("Address_", cdsAddr.getString("Address_"));
        // 设置联系电话
        if (!"".equals(cdsTranH.getString("Tel_")))
            dataOut().head().setValue("Tel1_", cdsTranH.getString("Tel_"));
        else {
            if (!"".equals(cdsAddr.getString("Tel1_")))
                dataOut().head().setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                dataOut().head().setValue("Tel1_", cdsAddr.getString("Mobile_"));
            if (!"".equals(cdsAddr.getString("Tel1_")) && !"".equals(cdsAddr.getString("Mobile_"))) {
                String mobile = cdsAddr.getString("Tel1_") + "/" + cdsAddr.getString("Mobile_");
                dataOut().head().setValue("Tel1_", mobile);
            }
        }
        // 客户资料
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 多法人名称
        ReportOptions app = new ReportOptions(this);
        // 当前登录者帐号
        String userCode = getUserCode();
        // 当前登录者名称
        dataOut().head().setValue("PrintUser_", userList.getName(userCode));
        // 订货人
        String appUser = cdsTranH.getString("AppUser_");
        // 订货人名称
        dataOut().head().setValue("AppName_", userList.getName(appUser));
        // 客户简称
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        // 送货名称
        dataOut().head().setValue("RecName_", cdsAddr.getString("ShortName_"));
        // 法人公司
        dataOut().head().setValue("CorpName_", app.getCorpName());
        // 拣货序号
        dataOut().head().setValue("PickingNo_", getPickingNo(tbNo, printCWAccount));

        // 查询表身内容（TranB1B表）
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Num_,b.Unit_,b.CWCode_ as BCWCode,");
        cdsTranB.add("pi.CWCode_ as PartCWCode,pi.DefaultCW_,b.SpareNum_,b.Remark_");
        cdsTranB.add("from %s b", "TranB1B");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTranB.add("inner join %s sl on pi.CorpNo_=sl.CorpNo_ and pi.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and sl.CWAccount_='%s'", getCorpNo(), tbNo, printCWAccount);
        cdsTranB.add("order by b.Desc_,b.Spec_");
        cdsTranB.open();
        // 向 dataOut 输出表身数据
        dataOut().appendDataSet(cdsTranB);
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("CWCode_", dataOut().getString("PartCWCode"));
            dataOut().setValue("CWCodeAndDefaultCW",
                    dataOut().getString("CWCode_") + "\n" + dataOut().getString("DefaultCW_"));
        }

        return true;
    }

    private String getPickingNo(String tbNo, String printCWAccount) throws ParseException {
        String pickingInfo = "";
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select CusCode_,PickingNo_,date_format(UpdateDate_,'%%Y-%%m-%%d %%H:%%i') as Date from %s ",
                "printcwsorting");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
        if (!"".equals(printCWAccount))
            cdsTmp.add("and PrintCWAccount_='%s' ", printCWAccount);
        else
            cdsTmp.setMaximum(1);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            // 拣货号
            pickingInfo = cdsTmp.getString("Date") + "　" + cdsTmp.getInt("PickingNo_");
            String cusCode = cdsTmp.getString("CusCode_");
            MysqlQuery cdsTmp2 = new MysqlQuery(this);
            cdsTmp2.setMaximum(1);
            cdsTmp2.add("select PickingNo_ from %s ", "printcwsorting");
            cdsTmp2.add("where CorpNo_='%s' and TBNo_<>'%s' ", getCorpNo(), tbNo);
            cdsTmp2.add("and CusCode_='%s' and PickingNo_<%d ", cusCode, cdsTmp.getInt("PickingNo_"));
            cdsTmp2.add("and UpdateDate_>'%s' and UpdateDate_<'%s'",
                    new Datetime(cdsTmp.getString("Date")).format("yyyy-MM-dd"),
                    new Datetime(cdsTmp.getString("Date")).inc(Datetime.DateType.Day, 1).format("yyyy-MM-dd"));
            cdsTmp2.add("order by PickingNo_ desc");
            cdsTmp2.open();
            if (!cdsTmp2.eof() && cdsTmp2.getInt("PickingNo_") > 0)
                pickingInfo += "(" + cdsTmp2.getInt("PickingNo_") + ")";
        }
        return pickingInfo;
    }

    public boolean appendToCWSorting() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        // 根据所有配件的仓位帐套列表分配打印帐号
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select h.RecCode_,b.TBNo_,sl.CWAccount_ from %s b ", "TranB1B");
        cdsTranB.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTranB.add("inner join %s sl on pi.CorpNo_=sl.CorpNo_ and pi.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by sl.CWAccount_", getCorpNo(), tbNo);
        cdsTranB.open();
        GetPickingNo pickingNoBuilder = new GetPickingNo(this, TBType.BC.name());
        int pickingNo = pickingNoBuilder.build();
        int count = 0;
        while (cdsTranB.fetch()) {
            String cwAccount = cdsTranB.getString("CWAccount_");
            if (!"".equals(cwAccount)) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s ", "printcwsorting");
                cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PrintCWAccount_='%s' ", getCorpNo(), tbNo, cwAccount);
                cdsTmp.open();
                if (cdsTmp.eof()) {
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", getCorpNo());
                    cdsTmp.setValue("TB_", TBType.BC.name());
                    cdsTmp.setValue("TBNo_", tbNo);
                    cdsTmp.setValue("CusCode_", cdsTranB.getString("RecCode_"));
                    cdsTmp.setValue("PrintCWAccount_", cwAccount);
                    cdsTmp.setValue("PrintTimes_", 0);
                    cdsTmp.setValue("AppUser_", getUserCode());
                    cdsTmp.setValue("AppDate_", new Datetime());
                } else
                    cdsTmp.edit();
                cdsTmp.setValue("Final_", true);
                cdsTmp.setValue("PickingNo_", pickingNo);
                cdsTmp.setValue("UpdateUser_", getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
                count++;
            }
        }
        // 获取表头中的表身已打印分拣条数
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranB1H");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        // 重新保存表头的表身已打印分拣条数
        cdsTranH.edit();
        cdsTranH.setValue("CWSortingCount_", count);
        cdsTranH.post();
        return true;
    }

    public boolean updateCWSortingFinal() throws TBNoNotFindException, DataException {
        DataSet dataIn = dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String printCWAccount = dataIn.getString("PrintCWAccount_");
            if (!getUserCode().equals(printCWAccount))
                throw new DataValidateException(String.format(Lang.as("您当前帐号为 %s，与打印机帐号 %s 不相符，无法撤销！"), getUserCode(), printCWAccount));

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s ", "printcwsorting");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PrintCWAccount_='%s' ", getCorpNo(), tbNo, printCWAccount);
            cdsTmp.open();
            if (cdsTmp.eof())
                throw new DataQueryException(Lang.as("未找到分拣单：") + tbNo);
            else if (!cdsTmp.getBoolean("Final_"))
                throw new DataValidateException(String
                        .format(Lang.as("该分拣单 %s，打印帐号 %s ，已撤销，不需重复撤销！"), tbNo, printCWAccount));
            else {
                cdsTmp.edit();
                cdsTmp.setValue("Final_", false);
                cdsTmp.setValue("UpdateUser_", getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
            }

            // 获取表头中的表身已打印分拣条数
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s ", "TranB1H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            cdsTranH.edit();
            if (cdsTranH.getInt("CWSortingCount_") < 0)
                cdsTranH.setValue("CWSortingCount_", 0);
            else
                cdsTranH.setValue("CWSortingCount_", cdsTranH.getInt("CWSortingCount_") - 1);
            cdsTranH.post();
        }
        return true;
    }

    public boolean searchBehalfSale() throws DataValidateException {
        // 根据传入的客户代码、起始日期、截止日期，查询出代客下单的销售单与AG单据
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        Datetime dateFrom = headIn.getFastDate("TBDate_From");
        Datetime dateTo = headIn.getFastDate("TBDate_To");
        if (dateTo.subtract(Datetime.DateType.Day, dateFrom) > 31)
            throw new DataValidateException(Lang.as("查询日期有误，只能查询31天以内的单据信息！"));
        MysqlQuery cdsBC = new MysqlQuery(this);
        cdsBC.add(
                "select h.TB_,h.CusCode_,h.RecCode_,h.Address_ as TBAddress,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        cdsBC.add(
                "b.Num_,b.OriUP_,b.OriAmount_,c.Address_,h.BehalfShop_,c.Contact_,h.Contact_ as TBContact,h.BehalfIdentity_");
        cdsBC.add("from %s b", "TranB1B");
        cdsBC.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1H");
        cdsBC.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        cdsBC.add("where b.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' ", getCorpNo(), dateFrom, dateTo);
        if (headIn.hasValue("CusCode_"))
            cdsBC.add("and h.CusCode_='%s' ", headIn.getString("CusCode_"));
        if (headIn.hasValue("Currency_"))
            cdsBC.add("and h.Currency_='%s' ", headIn.getString("Currency_"));
        cdsBC.add("and h.CusCode_<>h.RecCode_");
        cdsBC.add("and b.Final_=1");
        cdsBC.open();
        DataSet dataOut = dataOut().appendDataSet(cdsBC);
        // 客户资料
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("RecCode_")));
            dataOut.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        MysqlQuery cdsAG = new MysqlQuery(this);
        cdsAG.add(
                "select h.TB_,h.CusCode_,h.RecCode_,h.Address_ as TBAddress,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        cdsAG.add("b.Num_,b.OriUP_,b.OriAmount_,c.Address_,c.Contact_,h.Contact_ as TBContact from %s b ", "TranB2B");
        cdsAG.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2H");
        cdsAG.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        cdsAG.add("where b.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.TB_='AG' ", getCorpNo(), dateFrom,
                dateTo);
        if (headIn.hasValue("CusCode_"))
            cdsAG.add("and h.CusCode_='%s' ", headIn.getString("CusCode_"));
        if (headIn.hasValue("Currency_"))
            cdsAG.add("and h.Currency_='%s' ", headIn.getString("Currency_"));
        cdsAG.add("and h.CusCode_<>h.RecCode_");
        cdsAG.add("and b.Final_=1");
        cdsAG.open();
        while (cdsAG.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsAG.current());
            dataOut.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("RecCode_")));
            dataOut.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        return true;
    }
}
