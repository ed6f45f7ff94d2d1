package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import com.sytenix.stock.forms.lotNo.LotNo_AB;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    public interface Plugin_TAppTranAB_UpdateStatus0 extends Plugin {
        public boolean UpdateStatus0_lotNo(IHandle handle, LotNo_AB cdsAB, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
                throws DataException;

        default public void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
                throws DataException {

        }
    }

    private void addTransecurity(String abNo, String abIt, String securityCode, String partCode) {

        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", corpNo, abNo);
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, abNo);
        ds.add("and It_=%s and SecurityCode_='%s'", abIt, escapeSqlString(securityCode));
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("SupCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", abNo);
            ds.setValue("It_", abIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);// 防伪标识码
            ds.post();
        }
    }

    @Override
    public boolean deleteSecurityAB() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));

        final String securityCode = headIn.getString("SecurityCode_");
        final String partCode = headIn.getString("PartCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", escapeSqlString(securityCode));
        ds.open();
        DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
        DataValidateException.stopRun(Lang.as("退回失败，商品不一致！"), !partCode.equals(ds.getString("PartCode_")));

        String abNo = ds.getString("ABNo_");
        DataValidateException.stopRun(Lang.as("退回失败，该防伪码未使用，请先入库再进行退回扫描！"),
                ds.getInt("Status_") == 0 && "".equals(abNo));

        MysqlQuery dsAB = new MysqlQuery(this);
        dsAB.add("select Status_ from %s", "TranA2H");
        dsAB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), abNo);
        dsAB.open();
        DataValidateException.stopRun(String.format(Lang.as("进货单 %s 不存在，无法删除防伪码！"), abNo), dsAB.eof());
        DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已生效，不允许删除防伪码！"), abNo), dsAB.getInt("Status_") == 1);

        // 将防伪追溯表内的数据移除
        this.deleteTransecurity(abNo, ds.getString("ABIt_"), securityCode);

        // 删除该防伪码对应的条码记录
        EntityOne<Partbarcode> one = EntityOne.open(this, Partbarcode.class, securityCode);
        if (one.isPresent()) {
            one.delete();
        }

        // 将防伪表数据的单据编号及状态更新为空
        ds.edit();
        ds.setValue("PartCode_", "");
        ds.setValue("ABNo_", "");
        ds.setValue("ABIt_", 0);
        ds.setValue("CWCode_", "");
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    private void deleteTransecurity(String tbNo, String it, String securityCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", escapeSqlString(securityCode));
        }
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    private static String escapeSqlString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private void updateTransecurity(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Final_", false);
            ds.post();
        }
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws DataException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranA2H", this.getCorpNo(),
                tbNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);

        cdsTranB.clear();
        cdsTranB.add("select b.*,b.DefaultCW_,pi.DefaultCW_ as PartDefaultCW,pi.PartSource_ from %s b", "TranA2B");
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();
    }
}
