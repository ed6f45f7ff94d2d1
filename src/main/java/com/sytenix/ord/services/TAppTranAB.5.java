package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.scm.utils.SupProductPrice;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;

    public boolean Search_SupAB() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.Final_", true);
        if (this.dataIn().head().exists("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (this.dataIn().head().exists("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (this.dataIn().head().exists("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (this.dataIn().head().exists("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        //如果不是所属采购，则只能查到自己的订单
        if (ShowAllCus.isOn(this)) {
            if (this.dataIn().head().exists("AppUser_"))
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        f.add("select h.*,s.ShortName_ as SupName_ ");
        f.add("from %s h ", "TranA2H");
        f.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_ ", "supinfo");
        MysqlQuery ds = f.open();

        // The buyer and operator codes are replaced by display names taken from the cached user
        // list.
        while (ds.fetch()) {
            // 查出采购 - AppUser_
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));
            // 查出操作人 - UpdateUser_
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updateUser));
        }
        this.dataOut().appendDataSet(ds);
        return true;
    }

    public boolean Download_ABDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.add("select It_,PartCode_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
        f.add("from %s ", "TranA2B");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    public boolean CopyFromHistoryAB() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        String tbNo = headIn.getString("TBNo_");

        // Stops when the historical receipt number is empty.
        DataValidateException.stopRun(Lang.as("历史进货单号不允许为空！"), tbNo, "");

        // When the user's price setting hides purchase prices, the copied prices and discount are
        // zeroed instead of being sent out.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        // 开始查数据
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,");
        f.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,");
        f.add("b.GoodUP_,b.Discount_,pi.CWCode_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().current().copyValues(ds.current());
            if (showInUP) {
                // The historical OriUP_ becomes the new list price GoodUP_, so the discount is
                // applied on top of it.
                this.dataOut().setValue("GoodUP_", ds.getDouble("OriUP_"));
                // The unit price is rebuilt as the list price times the discount, rounded to four
                // decimals. For example, 10 × 0.85 gives 8.5.
                this.dataOut().setValue("OriUP_", Utils.roundTo(ds.getDouble("OriUP_") * ds.getDouble("Discount_"), -4));
                this.dataOut().setValue("Discount_", ds.getDouble("Discount_"));
            } else {
                this.dataOut().setValue("GoodUP_", 0);
                this.dataOut().setValue("OriUP_", 0);
                this.dataOut().setValue("Discount_", 0);
            }
        }
        return true;
    }

    // 负库存导入
    public boolean incNegative() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，进货单号不允许为空"), "".equals(tbNo));

        // 获取负库存的数据
        MysqlQuery cdsNega = new MysqlQuery(this);
        // Stock_ is below zero here, so negating it gives a positive receipt quantity. For
        // example, a stock of -12 becomes Num_ 12.
        cdsNega.add("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,-(ps.Stock_) as Num_,pi.InUP_ as GoodUP_,pi.CWCode_,");
        cdsNega.add("pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.UPControl_");
        cdsNega.add("from %s ps", "PartStock");
        cdsNega.add("inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartInfo");
        cdsNega.add("where pi.CorpNo_='%s' and ps.Stock_<0 and pi.Status_<>2 ", this.getCorpNo());
        // Fetches one row past the 500-row limit so the size check below can tell "exactly 500"
        // from "more than 500" without a separate count query.
        cdsNega.setMaximum(501);
        cdsNega.open();
        // Stops the run when no part has negative stock, so everything below can assume dataNega
        // has at least one row.
        DataValidateException.stopRun(Lang.as("不存在库存为负的商品"), cdsNega.eof());
        // 获取前五百笔数据 - Start
        DataSet dataNega = new DataSet();
        dataNega.appendDataSet(cdsNega);
        // With the 501st row present, the rows are trimmed back to 500 and the head gets a link to
        // continue the import into a new receipt. Only the last row is removed, so this relies on
        // the query cap being exactly 501.
        if (dataNega.size() > 500) {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAB.reIncNegative");
            String message = String.format("%s<a href=\"%s\">%s</a> %s",
                    Lang.as("库存为负的商品超过500笔记录，"), url.getSite(), Lang.as("继续导入"),
                    Lang.as("将建立新的进货单并继续导入余下商品"));
            this.dataOut().head().setValue("Message_", message);
            dataNega.last();
            dataNega.delete();
        }
        // 获取前五百笔数据 - End

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String supCode = cdsTranH.getString("SupCode_");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String currency = cdsTranH.getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);

        DataSet dataSet = new DataSet();
        dataSet.appendDataSet(cdsTranB);

        StringBuilder msg = new StringBuilder();
        // 加载所有的负库存商品的供应商报价
        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        // Every part code is registered with the price helper before any price is read, so the
        // loop below can call of() for each part.
        dataNega.forEach(row -> {
            supPrice.prepare(row.getString("PartCode_"));
        });
        // 由供应商报价获取负库存商品的单价  - Start
        dataNega.first();
        while (dataNega.fetch()) {
            String partCode = dataNega.getString("PartCode_");
            dataSet.append();
            // The line number continues after the existing detail rows copied from cdsTranB, so
            // new lines follow the existing ones in sequence.
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("Num_", dataNega.getDouble("Num_"));
            dataSet.setValue("CWCode_", dataNega.getString("CWCode_"));
            dataSet.setValue("Final_", false);
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Desc_", dataNega.getString("Desc_"));
            dataSet.setValue("Spec_", dataNega.getString("Spec_"));
            dataSet.setValue("Unit_", dataNega.getString("Unit_"));
            dataSet.setValue("Unit1_", dataNega.getString("Unit1_"));
            dataSet.setValue("Rate1_", dataNega.getString("Rate1_"));
            dataSet.setValue("UPControl_", dataNega.getString("UPControl_"));
            dataSet.setValue("GoodUP_", dataNega.getString("GoodUP_"));
            // When the receipt is in a foreign currency and the currency-rate menu is enabled,
            // only a supplier quote in that currency is accepted, with no fallback to the base
            // price. A zero result marks the part as unpriced.
            if (isOrderMenu && (!currency.equals(defCurrency))) {
                double value = supPrice.of(partCode).orGetCDPrice(currency, dataSet.getDouble("Num_")).get();
                if (value == 0) {
                    msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                            dataSet.getString("Desc_") + "," + dataSet.getString("Spec_") , partCode, currency) + "<br/>");
                    // The line has already been appended, so a skipped part leaves a partly filled
                    // row. This is harmless only because any collected message aborts the run
                    // below, before Save.
                    continue;
                } else {
                    dataSet.setValue("GoodUP_", value);
                    dataSet.setValue("OriUP_", value);
                }
            } else {
                // In the default-currency path the price falls back from the supplier quote to the
                // base price, and finally to the row's existing OriUP_.
                double oriUP = supPrice.of(partCode)
                        .orGetCDPrice(0.0)
                        .orGetBasePrice()
                        .orElse(dataSet.getDouble("OriUP_"));
                dataSet.setValue("OriUP_", oriUP);
            }
            // When either price is zero, the discount is set to 1 to avoid dividing by zero.
            // Otherwise it is the ratio OriUP_/GoodUP_, formatted with up to two decimals. For
            // example, 8 / 10 gives "0.8".
            if (dataSet.getDouble("OriUP_") == 0 || dataSet.getDouble("GoodUP_") == 0)
                dataSet.setValue("Discount_", 1);
            else
                dataSet.setValue("Discount_",
                        Utils.formatFloat("0.##", dataSet.getDouble("OriUP_") / dataSet.getDouble("GoodUP_")));
            dataSet.setValue("SpareNum_", 0);
            dataSet.setValue("IsFree_", false);
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
            // Num1_ is the quantity in box units. For example, Num_ 24 with Rate1_ 12 gives 2. A
            // zero box rate would divide by zero, so Num1_ is set to 0 instead.
            if (dataSet.getDouble("Rate1_") != 0)
                dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            else
                dataSet.setValue("Num1_", 0);
        }
        // 由供应商报价获取负库存商品的单价 - End
        DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));

        // 保存进货单
        this.dataIn().clear();
        this.dataIn().head().copyValues(cdsTranH.current());
        this.dataIn().appendDataSet(dataSet);
        this.Save();

        // 将单据生效
        TAppTranAB obj = Application.getBean(this, TAppTranAB.class);
        obj.dataIn().clear();
        obj.dataIn().head().setValue("TBNo_", tbNo);
        obj.dataIn().head().setValue("Status_", 1);
        obj.update_status();
        return true;
    }

    // 修正基础单价（OriUP）
    // 传递参数：供应商编码SupCode_，以及DataSet_- this.DataIn()：商品PartCode_ ，都必须赋值
    public boolean RepairTranAB_OriUP() throws SupNotFindException, PartNotFindException, WorkingException,
            DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");

        // 取出基础单价
        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        this.dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));

        this.dataIn().first();
        while (this.dataIn().fetch()) {
            this.dataOut().append();

            String partCode = this.dataIn().getString("PartCode_");
            SupProductPrice productPrice = price.of(partCode);

            // 取出供应商报价，没有则取基础单价
            double oriUP = productPrice.orGetCDPrice(0.0).orGetBasePrice().get();

            // Output rows echo the caller's It_, so the caller can match each corrected price back
            // to its own line.
            this.dataOut().setValue("It_", this.dataIn().getInt("It_"));
            this.dataOut().setValue("OriUP_", oriUP);
            this.dataOut().setValue("GoodUP_", productPrice.getGoodPrice());

            if (oriUP == 0 || this.dataOut().getDouble("GoodUP_") == 0)
                this.dataOut().setValue("Discount_", 1);
            else
                this.dataOut().setValue("Discount_", oriUP / this.dataOut().getDouble("GoodUP_"));
        }
        return true;
    }

    public boolean appendSecurityAB() throws WorkingException, DataException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun(Lang.as("防伪码过长！"), headIn.getString("SecurityCode_").length() > 20);
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), !headIn.hasValue("ABNo_"));
        DataValidateException.stopRun(Lang.as("进货单序不允许为空！"), !headIn.hasValue("ABIt_"));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));

        String securityCode = headIn.getString("SecurityCode_");
        String outBoxCode = headIn.getString("OutBoxCode_");
        // These characters are rejected in the anti-counterfeit code before it is used in queries
        // and stored.
        if (securityCode.contains("&") || securityCode.contains("^") || securityCode.contains("\\")
                || securityCode.contains("%") || securityCode.contains("\uFFFD") || securityCode.contains(",")
                || securityCode.contains("'")) {
            throw new DataValidateException(Lang.as("防伪码包含特殊符号，请重新扫描！"));
        }
        // 外箱箱码不能含有特殊符号
        if ("212025".equals(this.getCorpNo()) && (outBoxCode.contains("&") || outBoxCode.contains("^") || outBoxCode.contains("\\")
                || outBoxCode.contains("%") || outBoxCode.contains("\uFFFD") || outBoxCode.contains(",") || outBoxCode.contains("'"))) {
            throw new DataValidateException(Lang.as("外箱箱码包含特殊符号，请重新扫描！"));
        }
        String abNo = headIn.getString("ABNo_");
        String abIt = headIn.getString("ABIt_");
        String partCode = headIn.getString("PartCode_");
        String corpNo = this.getCorpNo();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", corpNo);
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        // 同一个外箱已扫描的防伪码数不能超过外箱内商品数量
        if ("212025".equals(this.getCorpNo()) && !Utils.isEmpty(outBoxCode)) {
            //外箱内商品数量
            BuildQuery rate1Query = new BuildQuery(this);
            rate1Query.byField("CorpNo_", corpNo);
            rate1Query.byField("TBNo_", abNo);
            rate1Query.byField("It_", abIt);
            rate1Query.add("select Rate1_ from %s", "TranA2B");
            MysqlQuery rate1 = rate1Query.open();
            //外箱已扫描防伪码数
            BuildQuery countQuery = new BuildQuery(this);
            countQuery.byField("CorpNo_", corpNo);
            countQuery.byField("ABNo_", abNo);
            countQuery.byField("ABIt_", abIt);
            countQuery.byField("OutBoxCode_", outBoxCode);
            countQuery.add("select count(*) as count from %s", "partsecurity");
            MysqlQuery count = countQuery.open();
            // Scanning one more code must not exceed the item count per box, Rate1_. For example,
            // with Rate1_ 12 and 12 codes already scanned, the next scan is rejected.
            if (count.getDouble("count") + 1 > rate1.getDouble("Rate1_"))
                throw new DataValidateException(String.format(Lang.as("此外箱箱码 %s 的防伪码已被扫完，请换一个外箱箱码扫描！"), outBoxCode, abNo));
        }

        // An existing code record is reused. Status_ 1 means already scanned and 3 means scrapped,
        // and both are rejected.
        if (!ds.eof()) {
            DataValidateException.stopRun(Lang.as("此防伪码已扫描，不允许重复扫描！"), ds.getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("此防伪码已报废，不允许扫描！"), ds.getInt("Status_") == 3);
            // 检查是否被其它单据使用
            MysqlQuery dsTran = new MysqlQuery(this);
            dsTran.add("select * from %s", "transecurity");
            dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0",
                    this.getCorpNo(), securityCode);
            dsTran.setMaximum(1);
            dsTran.open();
            // 仅针对特定帐套的特殊处理
            boolean hasAB = true;
            if ("212025".equals(this.getCorpNo()))
                hasAB = !Utils.isEmpty(ds.getString("ABNo_"));
            if (!dsTran.eof() && hasAB) {
                throw new DataValidateException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
            }
            // A code already bound to a different part cannot be moved to another part.
            if (!"".equals(ds.getString("PartCode_")) && !partCode.equals(ds.getString("PartCode_"))) {
                throw new DataValidateException(String.format(Lang.as("该条码已绑定商品编号%s，不允许扫描！"), ds.getString("PartCode_")));
            }

            ds.edit();
            ds.setValue("PartCode_", partCode);
            if ("212025".equals(corpNo))
                ds.setValue("OutBoxCode_", outBoxCode);
            ds.setValue("ABNo_", abNo);
            ds.setValue("ABIt_", abIt);
            // Scanning resets the status to 0 and rebinds the code to this receipt line.
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            addTransecurity(abNo, abIt, securityCode, partCode);

            // A part barcode entry is added only for existing codes that carry a lot number.
            if (ds.current().hasValue("LotNo_")) {
                addPartBarcode(abNo, abIt, securityCode);
            }
            return true;
        }

        // 标准数据表中追加记录
        ds.append();
        ds.setValue("CorpNo_", corpNo);
        ds.setValue("PartCode_", partCode);
        ds.setValue("SecurityCode_", securityCode);
        if ("212025".equals(corpNo))
            ds.setValue("OutBoxCode_", outBoxCode);
        ds.setValue("ABNo_", abNo);
        ds.setValue("ABIt_", abIt);
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        addTransecurity(abNo, abIt, securityCode, partCode);
        return true;
    }

    /**
     * Copies the part details from the receipt line into a barcode record keyed by the code,
     * inserting it only when none exists. abIt must be numeric, since it is parsed with
     * Integer.parseInt.
     */
    private void addPartBarcode(String abNo, String abIt, String securityCode) throws DataException {
        // Throws when the receipt line does not exist.
        Trana2b entity = EntityOne.open(this, Trana2b.class, abNo, abIt)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), abNo, abIt))
                .get();
        EntityOne.open(this, Partbarcode.class, securityCode)
                .orElseInsert(item -> {
                    item.setBarcode_(securityCode);
                    item.setTBNo_(abNo);
                    item.setIt_(Integer.parseInt(abIt));
                    item.setPartCode_(entity.getPartCode_());
                    item.setDesc_(entity.getDesc_());
                    item.setSpec_(entity.getSpec_());
                    item.setUnit_(entity.getUnit_());
                });
    }

}
