package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.ErrorListException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.stock.bo.GetStockDetail;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

   @Autowired
   private UserList userList;

   public boolean Download_BEDetail() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      BuildQuery f = new BuildQuery(this);
      f.byField("CorpNo_", getCorpNo());
      f.byField("TBNo_", headIn.getString("TBNo_"));
      // This reads the detail lines of one document with no check on its confirmed state.
      f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
      f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
      f.add("from %s ", "TranB2B");
      MysqlQuery cdsTmp = f.open();
      // An empty result stops the call with an error instead of returning no rows.
      DataValidateException.stopRun(Lang.as("\u6ca1\u6709\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u6570\u636e\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"), cdsTmp.eof());
      this.dataOut().appendDataSet(cdsTmp);
      return true;
   }

   public boolean CopyFromCusBE() throws CusNotFindException, DataValidateException {
      DataRow headIn = this.dataIn().head();
      Variant Discount = new Variant();
      String CusCode = headIn.getString("CusCode_");
      // The customer, warehouse and source document number are all required. The method returns a
      // failure before any lookup if one is empty.
      if ("".equals(CusCode)) {
         return this.fail(Lang.as("\u5ba2\u6237\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
      }
      String cwCode = headIn.getString("CWCode_");
      if ("".equals(cwCode)) {
         return this.fail(Lang.as("\u4ed3\u522b\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
      }
      String CopyBENo = headIn.getString("TBNo_");
      if ("".equals(CopyBENo)) {
         return this.fail(Lang.as("\u88ab\u590d\u5236\u7684\u8ba2\u5355\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
      }
      boolean cwctrl = EnableTranDetailCW.isOn(this);
      // UPField names the PartInfo price column for this customer's price level. It is put
      // straight into the select list as OriUP_.
      String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
      // A zero discount from the customer lookup is treated as 1.0 (no discount), so the GoodUP_
      // division below never divides by zero.
      if (Discount.getDouble() == 0) {
         Discount.setValue(1.0);
      }
      BuildQuery f = new BuildQuery(this);
      f.byField("b.CorpNo_", getCorpNo());
      f.byField("b.TBNo_", CopyBENo);
      f.add("select b.PartCode_,b.CusPart_,pi.Desc_,pi.Spec_,pi.CWCode_,");
      f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,");
      f.add("pi.%s as OriUP_,", UPField);
      f.add("pi.UPControl_ from %s b ", "TranB2B");
      f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
      MysqlQuery cdsTmp = f.open();
      for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
         this.dataOut().append();
         this.dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
         this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
         this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
         this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
         this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
         this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
         this.dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
         this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
         this.dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
         this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
         this.dataOut().setValue("Discount_", Discount.getDouble());
         // GoodUP_ is the list price divided by the discount factor. For example, OriUP_ 100 with
         // Discount_ 0.8 gives GoodUP_ 125, and with the 1.0 default GoodUP_ equals OriUP_.
         this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_") / Discount.getDouble());
         this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
         // When per-detail warehouses are off, stock is read from the warehouse given in the
         // request head. Otherwise it is read from the part's own CWCode_.
         this.dataOut().setValue("CurStock_",
               GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
                     !cwctrl ? cwCode : cdsTmp.getString("CWCode_")));
         this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
         this.dataOut().post();
      }
      return true;
   }

   /**
    * 查找已确认的客户退货单
    */
   public boolean SearchBEToAI() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      BuildQuery f = new BuildQuery(this);
      f.byField("CorpNo_", getCorpNo());
      // Only confirmed documents of type BE are listed, ordered by document date.
      f.byField("Final_", 1);
      f.byField("TB_", TBType.BE.name());
      if (headIn.hasValue("CusCode_"))
         f.byField("CusCode_", headIn.getString("CusCode_"));
      if (headIn.hasValue("TBNo_"))
         f.byField("TBNo_", headIn.getString("TBNo_"));
      // The date range is applied only when a start date is given, and it uses TBDate_To as the
      // upper bound.
      if (headIn.hasValue("TBDate_From"))
         f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
      if (headIn.hasValue("ManageNo_"))
         f.byField("ManageNo_", headIn.getString("ManageNo_"));
      f.add("select * from %s ", "TranB2H");
      f.setOrderText("order by TBDate_");
      MysqlQuery cdsTmp = f.open();
      DataValidateException.stopRun(Lang.as("\u627e\u4e0d\u5230\u7b26\u5408\u6761\u4ef6\u7684\u5ba2\u6237\u9000\u56de\u5355\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"), cdsTmp.eof());
      // The user display names AppName and UpdateName are filled into each row before the rows are
      // copied to the output.
      while (cdsTmp.fetch()) {
         String appUser = cdsTmp.getString("AppUser_");
         cdsTmp.setValue("AppName", userList.getName(appUser));
         String updateUser = cdsTmp.getString("UpdateUser_");
         cdsTmp.setValue("UpdateName", userList.getName(updateUser));
      }
      this.dataOut().appendDataSet(cdsTmp);
      return true;
   }

   public boolean Download_BEDetails() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      String TBNo = headIn.getString("TBNo_");
      // An empty document number is rejected before any query is built.
      DataValidateException.stopRun(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff0c\u8bf7\u786e\u8ba4\uff01"), "".equals(TBNo));
      BuildQuery bq = new BuildQuery(this);
      bq.byField("h.CorpNo_", getCorpNo());
      // Only confirmed documents are returned here.
      bq.byField("h.Final_", 1);
      bq.byField("h.TBNo_", TBNo);
      // It_ and PartCode_ are optional and narrow the result to one line or one part.
      if (headIn.hasValue("It_")) {
         bq.byField("b.It_", headIn.getString("It_"));
      }
      if (headIn.hasValue("PartCode_"))
         bq.byField("b.PartCode_", headIn.getString("PartCode_"));
      bq.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,pi.AllowDiscount_,");
      bq.add("b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
      bq.add("b.Remark_,b.GoodUP_,b.Discount_,b.Unit1_,b.Rate1_,h.WHCode_,b.CWCode_,b.UPControl_ ");
      bq.add("from %s h", "TranB2H");
      bq.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranB2B");
      bq.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
            "PartInfo");
      bq.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");

      MysqlQuery cdsTmp = bq.open();
      DataValidateException.stopRun(Lang.as("\u627e\u4e0d\u5230\u7b26\u5408\u6761\u4ef6\u7684\u5ba2\u6237\u9000\u56de\u5355\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"), cdsTmp.eof());
      this.dataOut().appendDataSet(cdsTmp);
      // Each returned line gets its current stock from that line's own warehouse, CWCode_.
      while (this.dataOut().fetch()) {
         this.dataOut().setValue("Stock", GetStockDetail.getStockNum(this, this.dataOut().getString("PartCode_"),
               this.dataOut().getString("CWCode_")));
      }
      return true;
   }

   public boolean Download_VipSalesTotal() {
      boolean allowViewProfit = AllowViewProfit.isOn(this);

      // This fills dataOut with the per-member rows. The totals and sorting below work on that
      // dataset.
      this.downloadDetail_VipSalesTotal(allowViewProfit);

      double num = 0.0;
      double backNum = 0.0;
      double amount = 0.0;
      double backAmount = 0.0;
      double costAmount = 0.0;

      // 求合计
      this.dataOut().first();
      while (this.dataOut().fetch()) {
         num += this.dataOut().getDouble("Num_");
         backNum += this.dataOut().getDouble("BackNum_");
         amount += this.dataOut().getDouble("Amount_");
         backAmount += this.dataOut().getDouble("BackAmount_");
         costAmount += this.dataOut().getDouble("CostAmount_");
      }

      // 当前数据排序
      if (this.dataIn().head().hasValue("Sort")) {
         // An unrecognised Sort value leaves the rows in their loaded order.
         if ("Amount".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("Amount_ DESC");
         else if ("BackAmount".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("BackAmount_ DESC");
         else if ("Profit".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("Profit_ DESC");
         else if ("ProfitRate".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("ProfitRate_ DESC");
      }

      // 如果有数据则添加一行求和
      this.dataOut().first();
      if (!this.dataOut().eof()) {
         this.dataOut().append();
         // The totals row is marked through Name_, and the other descriptive columns are left
         // blank.
         this.dataOut().setValue("Name_", Lang.as("\u5408\u8ba1\uff1a"));
         this.dataOut().setValue("Num_", num);
         this.dataOut().setValue("BackNum_", backNum);
         this.dataOut().setValue("Amount_", amount);
         this.dataOut().setValue("BackAmount_", backAmount);

         // Cost, profit and rate appear on the totals row only for users allowed to view profit.
         // For other users these columns stay empty.
         if (allowViewProfit) {
            this.dataOut().setValue("CostAmount_", costAmount);
            this.dataOut().setValue("Profit_", (amount - backAmount) - costAmount);
            // ProfitRate_ is left unset when net sales are zero. For example, amount 1000, back
            // 200 and cost 600 give Profit_ 200 and ProfitRate_ 25.
            if ((amount - backAmount) != 0) {
               this.dataOut().setValue("ProfitRate_",
                     Utils.roundTo(this.dataOut().getDouble("Profit_") / (amount - backAmount) * 100, -1));
            }
         }
      }

      return true;
   }

   public boolean Download_VipSalesTotalDetail() {
      DataRow headIn = this.dataIn().head();
      DataSet dataOut = this.dataOut();
      // 验证会员卡是否存在
      String vipcode = headIn.getString("Code_");
      // An unknown card number fails the call before any sales rows are queried.
      VipCardEntity vipcard = EntityQuery
            .findOne(this, VipCardEntity.class, vipcode).orElse(null);
      if (vipcard == null)
         return this.fail(Lang.as("\u60a8\u8f93\u5165\u7684\u4f1a\u5458\u5361\u53f7\u4e0d\u5b58\u5728\uff0c\u8bf7\u6838\u67e5!"));
      dataOut.head().setValue("VipName_", vipcard.getName_()); // 会员卡名称
      boolean allowViewProfit = AllowViewProfit.isOn(this);
      // 查询会员销售及退回明细
      BuildQuery f2 = new BuildQuery(this);
      f2.byField("H.CorpNo_", this.getCorpNo());
      if (headIn.hasValue("TBDate_From")) {
         FastDate startDate = headIn.getFastDate("TBDate_From");
         FastDate endDate = headIn.getFastDate("TBDate_To");
         f2.byBetween("H.TBDate_", startDate, endDate);
      }
      f2.byParam("H.TB_='BE' or H.TB_='AI'");
      // The filter uses the same Code_ that was just checked as an existing card number.
      f2.byField("H.CardNo_", headIn.getString("Code_")); // 卡号
      // Without the show-all-customers option, only documents whose salesman is the current user
      // are returned.
      if (!ShowAllCus.isOn(this))
         f2.byField("H.SalesCode_", this.getUserCode());
      if (headIn.hasValue("Brand_"))
         f2.byField("pi.Brand_", headIn.getString("Brand_"));
      if (headIn.hasValue("Class1_"))
         f2.byField("pi.Class1_", headIn.getString("Class1_"));
      if (headIn.hasValue("Class2_"))
         f2.byField("pi.Class2_", headIn.getString("Class2_"));
      if (headIn.hasValue("Class3_"))
         f2.byField("pi.Class3_", headIn.getString("Class3_"));

      Variant ADay = new Variant();
      // When history hiding is on, only documents from the last ADay days (counted back from
      // today) are included.
      if (HideHistory.isHideHistoryData(this, ADay))
         f2.byParam(
               String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
      f2.byField("B.Final_", true);
      f2.add("select B.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,");
      // CostAmount_ is selected only when profit may be shown, so rows for other users have no
      // cost column.
      if (allowViewProfit) {
         // Rows of type AI are negated and rows of type BE are not. Summing a part's rows
         // therefore nets the two document types against each other.
         f2.add("case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
         f2.add("else B.Num_*B.CostUP_ end as CostAmount_,");
      }
      f2.add("case when H.TB_='AI' then -(B.Num_-B.SpareNum_) ");
      f2.add("else (B.Num_-B.SpareNum_) end as Num_,");
      f2.add("case when H.TB_='AI' then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
      f2.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end as Amount_ ");
      f2.add("from %s B inner join %s H ", "TranB2B", "TranB2H");
      f2.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
      f2.add("inner join %s pi on pi.CorpNo_=H.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");

      dataOut.appendDataSet(f2.open());
      // Rows are sorted by sales amount, largest first, before the per-row profit pass.
      dataOut.setSort("Amount_ DESC"); // 按销售额由大至小
      for (dataOut.first(); dataOut.fetch(); ) {
         // 毛利:销售额
         if (allowViewProfit) {
            // Profit_ and ProfitRate_ are computed per row from the signed Amount_ and CostAmount_
            // only when profit may be shown. ProfitRate_ is skipped on zero-amount rows.
            double profit = Utils.roundTo(dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"), -2);
            dataOut.setValue("Profit_", profit);
            if (dataOut.getDouble("Amount_") != 0) {
               double profitRate = Utils
                     .roundTo(dataOut.getDouble("Profit_") / dataOut.getDouble("Amount_") * 100, -2);
               dataOut.setValue("ProfitRate_", profitRate);
            }
         }
      }
      return true;
   }

   public boolean RepairBE() throws DataException {
      DataRow headIn = this.dataIn().head();
      ErrorListException err = new ErrorListException();
      String TBNo = headIn.getString("TBNo_");

      BuildQuery bq = new BuildQuery(this);
      bq.byField("CorpNo_", this.getCorpNo());
      bq.byField("TBNo_", TBNo);
      bq.add("select * from %s", "TranB2H");
      bq.open();
      // Only a document that exists and is still unconfirmed gets its fund ledger entries deleted.
      // A confirmed document or an unknown number only records an error.
      if (!bq.dataSet().eof()) {
         if (bq.dataSet().getBoolean("Final_"))
            err.add(Lang.as("\u6b64\u5355\u5df2\u786e\u8ba4\uff0c\u4e0d\u9700\u4fee\u590d\uff01"));
         else {
            // 删除此单的资金帐
            if (!FinanceTools.deleteAccBook(this, TBNo)) {
               err.add(Lang.as("\u6b64\u5355\u4fee\u590d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4fee\u590d\uff01"));
            }
         }
      } else
         err.add(Lang.as("\u6b64\u5355\u53f7\u672a\u627e\u5230\uff0c\u4e0d\u5141\u8bb8\u4fee\u590d\uff0c\u8bf7\u6838\u67e5\uff01"));
      // Collected errors are raised together here, so the method returns true only when none were
      // recorded.
      err.checkErrors();
      return true;
   }

   /**
    * 查询临时客户表
    */
   public boolean getTempCustomers() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      String tb = headIn.getString("TB_");
      // Document type is required because both the lookup and the insert are keyed by it.
      DataValidateException.stopRun(Lang.as("\u5355\u636e\u7c7b\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), "".equals(tb));
      BuildQuery f1 = new BuildQuery(this);
      f1.byField("CorpNo_", this.getCorpNo());
      f1.byField("TB_", tb);
      if (headIn.hasValue("SearchText_"))
         f1.byField("CusName_", headIn.getString("SearchText_"));
      f1.add("select UID_,CusName_,AppDate_,AppUser_,Type_ from %s", "scanbe_head");
      f1.setOrderText("order by AppDate_");
      MysqlQuery ds = f1.open();
      // An empty list is reported as an error rather than returned as an empty dataset.
      DataValidateException.stopRun(Lang.as("\u5f53\u524d\u8fd8\u6ca1\u6709\u4ece\u667a\u80fd\u7ec8\u7aef\u5bfc\u5165\u7684\u5546\u54c1\uff0c\u8bf7\u60a8\u5148\u4ece\u667a\u80fd\u7ec8\u7aef\u5bfc\u5165\u540e\u518d\u6267\u884c\u6b64\u64cd\u4f5c\uff01"), ds.eof());
      while (ds.fetch()) {
         String appUser = ds.getString("AppUser_");
         ds.setValue("AppName", userList.getName(appUser));
         String updateUser = ds.getString("UpdateUser_");
         ds.setValue("UpdateName", userList.getName(updateUser));
         String salesCode = ds.getString("SalesCode_");
         ds.setValue("SalesName", userList.getName(salesCode));
         // This runs one count query per head row, so the cost grows with the number of temporary
         // customers listed.
         ds.setValue("Count", getScanCount(ds.getInt("UID_")));
      }
      this.dataOut().appendDataSet(ds);
      return true;
   }

   /**
    * 获取已添加商品的数量
    */
   private int getScanCount(int uid) {
      // This counts the detail rows whose PID_ is the given head UID_ within the current company.
      MysqlQuery ds = new MysqlQuery(this);
      ds.add("select count(*) as Count from %s", "scanbe_detail");
      ds.add("where CorpNo_='%s' and PID_=%d", getCorpNo(), uid);
      ds.open();
      return ds.getInt("Count");
   }

   /**
    * 追加临时客户到表内
    */
   public boolean appendTempCustomer() {
      DataRow headIn = this.dataIn().head();
      String cusName = headIn.getString("CusName_");
      if ("".equals(cusName))
         return this.fail(Lang.as("\u987e\u5ba2\u540d\u79f0\u4e0d\u5141\u8bb8\u7a7a\uff01"));
      String tb = headIn.getString("TB_");
      if ("".equals(tb))
         return this.fail(Lang.as("\u5355\u636e\u7c7b\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));

      BuildQuery f1 = new BuildQuery(this);
      f1.byField("CorpNo_", this.getCorpNo());
      f1.byField("TB_", tb);
      f1.byField("CusName_", cusName);
      f1.add("select * from %s", "scanbe_head");
      MysqlQuery ds = f1.open();
      // A head row is inserted only when none exists yet for this company, document type and
      // customer name. On a repeat call, the UID_ of the existing row is returned instead of a
      // duplicate.
      if (ds.eof()) {
         ds.append();
         ds.setValue("CorpNo_", this.getCorpNo());
         ds.setValue("TB_", tb);
         ds.setValue("CusName_", cusName);
         ds.setValue("Type_", headIn.getInt("Type_"));
         ds.setValue("AppDate_", new Datetime());
         ds.setValue("AppUser_", this.getUserCode());
         ds.post();
      }
      // UID_ is taken from the row the dataset is positioned on, which is either the one found or
      // the one just posted.
      this.dataOut().head().setValue("UID_", ds.getValue("UID_"));
      return true;
   }

}
