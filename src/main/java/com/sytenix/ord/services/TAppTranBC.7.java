package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    @Autowired
    private UserList userList;
    
    public boolean PrintPartBarCode() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException(Lang.as("销售单号不允许为空！"));
        }

        BuildQuery fTmp = new BuildQuery(this);
        fTmp.byField("b.CorpNo_", this.getCorpNo());
        fTmp.byField("h.TBNo_", TBNo);
        fTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_ ");
        fTmp.add("from %s b ", "TranB1B");
        fTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1H");
        fTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        fTmp.setOrderText("order by b.TBNo_,b.It_");
        MysqlQuery cdsTmp = fTmp.open();
        if (cdsTmp.eof()) {
            throw new DataValidateException(String.format(Lang.as("帐套 %s 销售单号 %s 不存在！"), this.getCorpNo(), TBNo));
        }
        this.dataOut().appendDataSet(cdsTmp);
        boolean Result = true;
        return Result;
    }

    // 下载销售单数据
    public boolean downloads() throws DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("销售单号不允许为空"), "".equals(tbNo));

        // 下载销售单主档
        var f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("TBNo_", tbNo);
        f1.add("select TBNo_,CusCode_,SalesCode_,Status_ From %s", "TranB1H");
        var cdsTranH = f1.open();
        if (cdsTranH.eof()) {
            this.setMessage(String.format(Lang.as("没有找到销售单号：%s"), tbNo));
            return false;
        }
        var head = this.dataOut().head();
        head.setValue("TBNo_", cdsTranH.getString("TBNo_"));
        
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        head.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        
        head.setValue("SalesName_", userList.getName(cdsTranH.getString("SalesCode_")));
        head.setValue("Status_", cdsTranH.getInt("Status_"));

        // 下载销售单明细
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("B.CorpNo_", this.getCorpNo());
        f2.byField("P.CorpNo_", this.getCorpNo());
        f2.byField("B.TBNo_", tbNo);
        f2.add("select B.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,P.ReadmeUrl_,B.Unit_,B.Num_,");
        f2.add("P.IDCode_,P.BoxCode_,P.BoxNum_,P.Barcode_,P.OldBarcode_ from %s B ", "TranB1B");
        f2.add("inner join %s P on B.PartCode_=P.Code_ ", "PartInfo");
        f2.setOrderText("order by B.It_");
        
        this.dataOut().appendDataSet(f2.open());
        return true;
    }

    public boolean SearchBCToAG() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", 1);
        f.byField("TB_", TBType.BC.name());
        if (headIn.exists("CusCode_"))
            f.byField("CusCode_", headIn.getString("CusCode_"));
        if (headIn.exists("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.exists("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        
        // from
        f.add("select * from %s ", "TranB1H");
        // order
        f.setOrderText("order by TBDate_");
        
        MysqlQuery ds = f.open();
        
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));

            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updateUser));
        }
        
        this.dataOut().appendDataSet(ds);        
        return true;
    }
    
 	public boolean Download_BCDetails() {
 		DataRow headIn = this.dataIn().head();
 		
 		BuildQuery f = new BuildQuery(this);
 		f.byField("h.CorpNo_", this.getCorpNo());
 		f.byField("TB_", TBType.BC.name());
 		f.byField("h.Final_", 1);
 		int total = 0;
 		if (headIn.hasValue("CusCode_")) {
 			f.byField("h.CusCode_", headIn.getString("CusCode_"));
 			total++;
 		}
 		if (headIn.hasValue("TBNo_")) {
 			f.byField("h.TBNo_", headIn.getString("TBNo_"));
 			total++;
 		}
 		if (headIn.hasValue("PartCode_")) {
 			f.byField("b.PartCode_", headIn.getString("PartCode_"));
 			total++;
 		}
 		if (headIn.hasValue("It_")) {
 			f.byField("b.It_", headIn.getString("It_"));
 			total++;
 		}
 		if (headIn.hasValue("SearchText_")) {
 			var fields = new String[]{
 	 				"b.PartCode_", 
 	 				"b.Desc_", 
 	 				"b.Spec_"};
 	 		f.byLink(fields, headIn.getString("SearchText_"));
 			total++;
 		}
 		if (headIn.hasValue("TBDate_From")) {
 			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
 			total++;
 		}
 		if (headIn.hasValue("OriUP_")) {
 			f.byField("b.OriUP_", headIn.getDouble("OriUP_"));
 			total++;
 		}
		if (headIn.hasValue("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
 			total++;
		}
 		
 		if (total == 0) {
 			f.setMaximum(100);
 			this.dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
 		}
 		
 		String sql = "select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,h.Currency_,b.ManageNo_,B.BoxOriUP_,B.BoxOriAmount_," 
 		+ "b.Spec_,b.Unit_,b.Num_,(b.Num_-ifnull(b.AGNum_,0)) as RetreatNum,b.SpareNum_,b.OriUP_,b.OriAmount_,b.SPNo_," 
 		+ "b.Remark_,b.GoodUP_,b.Discount_,b.Unit1_,b.Rate1_,h.WHCode_,b.CWCode_,b.UPControl_,b.SalesScale_" 
 		+ " from TranB1H h" 
 		+ " inner join TranB1B b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ";
 		f.add(sql);
 		f.setOrderText("Order By b.TBNo_,b.It_,h.TBDate_");
 		var cdsTmp = f.open();
 		
 		this.dataOut().appendDataSet(cdsTmp);
 		
 		while (this.dataOut().fetch()) {
 			this.dataOut().setValue("Stock", GetStockDetail.getStockNum(this,
 					this.dataOut().getString("PartCode_"),
 					this.dataOut().getString("CWCode_")));
 		}
 		return true;
 	}
	
	//更新单据锁定状态
	public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));
        //批量更新Lock字段
        while (this.dataIn().fetch()) {
        	BuildQuery f = new BuildQuery(this);
        	f.byField("CorpNo_", head.getString("CorpNo_"));
        	f.byField("TBNo_", this.dataIn().getString("TBNo_"));
        	f.add("select * from %s", "TranB1H");
        	MysqlQuery ds = f.open();
        	while (ds.fetch()) {
        		ds.edit();
        		ds.setValue("lock_", status);
        		ds.post();
        	}
		}
        return true;
	}
}
