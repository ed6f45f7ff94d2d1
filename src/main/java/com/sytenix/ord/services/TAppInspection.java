/*
 * Tracks rechecks of document lines by storing scanned check quantities in the inspection table.
 * It covers pick, sales, outbound and return documents, and can also post those quantities to the
 * lot-number ledger. save builds or refreshes inspection rows from the document detail table and
 * from counts of transecurity rows. append seeds rows for a document only when none exist, search
 * returns them joined with part data, and update adds scanned quantities line by line inside a
 * transaction. In each method that switches on TBType, the two-letter prefix of the document
 * number picks the table to use, while customer plugins and one company code add checks, change
 * the sort order and enable ledger writes.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.ord.entity.Inspection;
import com.sytenix.ord.entity.Tranbarcode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup of this bean.
 */
@Component
@Scope("prototype")
public class TAppInspection extends CustomService {

    /**
     * 查询复检明细
     */
    public boolean search() throws DataValidateException, WorkingException {
        DataRow head = this.dataIn().head();
        String tbNoAll = head.getString("TBNo_");
        List<String> list2 = new ArrayList<>();
        // TBNo_ may carry several numbers separated by commas, such as "BC001,BC002", and all of
        // them are queried together.
        String[] typeList = tbNoAll.split(",");
        for (String type : typeList) {
            list2.add(type);
        }
        // Only the first number's prefix picks the table, so "BC001" selects TranB1B for every
        // number in the list.
        String tbType = typeList[0].substring(0, 2);
        // Each case yields the detail table joined below as alias b. BA and BO share TranC2B, and
        // any other prefix stops with WorkingException.
        String tbTable = switch (TBType.of(tbType)) {
            //领料单
            case BA -> {
                DataValidateException.stopRun(Lang.as("领料单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            //销售单
            case BC -> {
                DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranB1B";
            }
            //出库单
            case BO -> {
                DataValidateException.stopRun(Lang.as("出库单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            //退货单
            case AG -> {
                DataValidateException.stopRun(Lang.as("退货单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranB2B";
            }
            default -> throw new WorkingException(Lang.as("不支持的单别！"));
        };

        BuildQuery bq = new BuildQuery(this);
        bq.byField("i.CorpNo_", this.getCorpNo());
        bq.byRange("i.TBNo_", list2.toArray(new String[0]));
        // Each fragment ends with a comma, so the column list stays valid whether or not
        // b.ManageNo_ is inserted for sales documents.
        bq.add("select i.TBNo_,i.It_,i.PartCode_,i.Num_,i.CheckNum_,i.OrdNo_,i.OrdIt_,b.CWCode_,");
        if (tbType.equals(TBType.BC.name())) {
            bq.add("b.ManageNo_,");
        }
        bq.add("p.Desc_,p.Spec_,p.BoxNum_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.Barcode_,p.OldBarcode_,p.Class3_");
        bq.add("from %s i ", "inspection");
        bq.add("inner join %s p on p.CorpNo_=i.CorpNo_ and p.Code_=i.PartCode_", "PartInfo");
        bq.add("inner join %s b on i.CorpNo_=b.CorpNo_ and i.TBNo_=b.TBNo_ and i.It_=b.It_", tbTable);
        // With the OEM_214021 plugin, rows sort by part classes and then b.ManageNo_; otherwise
        // they follow the line order of the inspection rows.
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            bq.setOrderText("order by p.Class1_,p.Class2_,p.Class3_,b.ManageNo_");
        } else {
            bq.setOrderText("order by i.It_");
        }
        MysqlQuery mq = bq.open();
        // Rows go to dataOut as read; an empty result still returns true, with no rows.
        this.dataOut().appendDataSet(mq);
        return true;
    }

    /**
     * 保存明细
     */
    public boolean append() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String sn = dataIn.head().getString("TBNo_");
        // Only an exactly empty number is rejected here, and the check applies to any document
        // type despite the message naming a sales document.
        DataValidateException.stopRun(Lang.as("销售单号不允许为空"), "".equals(sn));

        MysqlQuery mq = new MysqlQuery(this);
        mq.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "inspection", this.getCorpNo(), escape(sn));
        mq.open();
        // If any inspection row already exists for this number, the call returns true without
        // writing, so repeated calls never duplicate rows or reset counts.
        if (!mq.eof()) {
            return true;
        }

        // Each input record becomes one row with CheckNum_ 0, and the empty query is reused as the
        // insert buffer. TBNo_ comes from each record, not from the head.
        dataIn.first();
        while (dataIn.fetch()) {
            mq.append();
            mq.setValue("CorpNo_", this.getCorpNo());
            mq.setValue("TBNo_", dataIn.getString("TBNo_"));
            mq.setValue("It_", dataIn.getString("It_"));
            mq.setValue("PartCode_", dataIn.getString("PartCode_"));
            mq.setValue("Num_", dataIn.getDouble("Num_"));
            mq.setValue("CheckNum_", 0);
            mq.post();
        }
        return true;
    }

    /**
     * 修改完成明细
     */
    public boolean update() throws DataException {
        // The line updates and the barcode link share one transaction that is committed only at
        // the end. An exception, or the early return through fail, leaves before tx.commit is
        // reached.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet data = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String tbType = tbNo.substring(0, 2);
            // In this switch BA, BC and BO pick the header tables TranC2H and TranB1H, which are
            // used only to read TBDate_ for the ledger; AG reads from TranB2B.
            String tbTable = switch (TBType.of(tbType)) {
                //领料单
                case BA -> {
                    DataValidateException.stopRun(Lang.as("领料单号不允许为空！"), Utils.isEmpty(tbNo));
                    yield "TranC2H";
                }
                //销售单
                case BC -> {
                    DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(tbNo));
                    yield "TranB1H";
                }
                //出库单
                case BO -> {
                    DataValidateException.stopRun(Lang.as("出库单号不允许为空！"), Utils.isEmpty(tbNo));
                    yield "TranC2H";
                }
                //退货单
                case AG -> {
                    DataValidateException.stopRun(Lang.as("退货单号不允许为空！"), Utils.isEmpty(tbNo));
                    yield "TranB2B";
                }
                default -> throw new WorkingException(Lang.as("不支持的单别！"));
            };
            // It_ comes from the head, so every input record targets the same document line and
            // differs only by PartCode_.
            String it = headIn.getString("It_");
            DataValidateException.stopRun(Lang.as("单序不允许为空"), "".equals(it));

            while (data.fetch()) {
                String partCode = data.getString("PartCode_");
                DataValidateException.stopRun(Lang.as("商品编号不允许为空"), "".equals(partCode));

                // The inspection row is found by document number, line and part code.
                EntityOne<Inspection> entityOne = EntityOne.open(this, Inspection.class, tbNo, it, partCode);
                Inspection entity = entityOne.get();
                // A first scan inserts the row with Num_ from the head and CheckNum_ from the
                // record. continue then skips the ledger step for that record, so only later scans
                // of the same line and part reach it.
                if (entityOne.isEmpty()) {
                    entityOne.orElseInsert(item -> {
                        item.setTBNo_(tbNo);
                        item.setIt_(Integer.valueOf(it));
                        item.setPartCode_(partCode);
                        item.setNum_(headIn.getDouble("Num_"));
                        item.setCheckNum_(data.getDouble("CheckNum_"));
                    });
                    continue;
                } else {
                    // Example: Num_ 10, a stored CheckNum_ of 8 and a scan of 3 give 11, which
                    // fails unless the JiangShan plugin is on; with that plugin over-scanning is
                    // stored as is.
                    double sumNum = entity.getCheckNum_() + data.getDouble("CheckNum_");
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        double num = entity.getNum_();
                        if (sumNum > num) {
                            return fail(String.format(Lang.as("商品 %s 扫描数量超出销售单数量"), partCode));
                        }
                    }
                    entityOne.update(item -> {
                        item.setCheckNum_(sumNum);
                    });
                }

                // The ledger step runs for the JiangShan plugin, for company 184022, or for
                // OEM_214021 when the head has a LotNo_.
                boolean lotNoEnabled = PluginFactory.enabled(this, CustomerList.OEM_214021.class)&&headIn.hasValue("LotNo_");
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || "184022".equals(getCorpNo()) || lotNoEnabled) {
                    //写入流水帐表
                    MysqlQuery mq = new MysqlQuery(this);
                    // TBDate_ comes from the document table, except for AG, which takes the
                    // current date through curdate().
                    mq.add("select");
                    if (tbType.equals(TBType.AG.name())) {
                        mq.add("curdate()as TBDate_");
                    } else {
                        mq.add("TBDate_");
                    }
                    mq.add("from %s", tbTable);
                    mq.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escape(tbNo));
                    mq.openReadonly();
                    // A document number missing from the table stops the run, with a message for
                    // each type.
                    if (tbType.equals(TBType.BA.name())) {
                        DataValidateException.stopRun(Lang.as("领料单单号不存在！"), mq.eof());
                    } else if (tbType.equals(TBType.BC.name())) {
                        DataValidateException.stopRun(Lang.as("销售单单号不存在！"), mq.eof());
                    } else if (tbType.equals(TBType.BO.name())) {
                        DataValidateException.stopRun(Lang.as("出库单单号不存在！"), mq.eof());
                    } else {
                        DataValidateException.stopRun(Lang.as("退货单单号不存在！"), mq.eof());
                    }

                    String lotNo = headIn.getString("LotNo_");
                    String cwCode = headIn.getString("CWCode_");
                    String srcNo = data.getString("SrcNo_");
                    FastDate tbDate = mq.getFastDate("TBDate_");

                    // On this path the lot is saved through the lot service, or the existing final
                    // row with Type_ 1 and the same part, lot, document, source and warehouse is
                    // increased.
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        DataSet dataSet = new DataSet();
                        dataSet.head().setValue("TBNo_", tbNo);
                        dataSet.head().setValue("PartCode_", partCode);
                        dataSet.head().setValue("TBDate_", tbDate);
                        dataSet.head().setValue("LotNo_", lotNo);
                        dataSet.append();

                        dataSet.setValue("LotNo_", lotNo);
                        dataSet.setValue("CWCode_", cwCode);
                        dataSet.setValue("SelectNum", data.getDouble("CheckNum_"));
                        dataSet.setValue("SrcNo_", srcNo);

                        EntityOne<LotNoDetailEntity> entityLotNo = EntityOne.open(this, LotNoDetailEntity.class, (where) -> {
                            where.eq("PartCode_", partCode);
                            where.eq("LotNo_", lotNo);
                            where.eq("TBNo_", tbNo);
                            where.eq("SrcNo_", srcNo);
                            where.eq("CWCode_", cwCode);
                            where.eq("Type_", 1);
                            where.eq("Final_", true);
                        });
                        if (entityLotNo.isEmpty()) {
                            StockServices.SvrLotNo.saveLotNo.callLocal(this, dataSet);
                        } else {
                            // The stored quantity grows only while OutNum_ still covers it.
                            // Example: OutNum_ 5, stored Num_ 3 and CheckNum_ 2 give 5 >= 5, so
                            // Num_ becomes 5; a CheckNum_ of 3 gives 6, and the row is left
                            // unchanged without an error.
                            if (data.getDouble("OutNum_") >= entityLotNo.get().getNum_() + data.getDouble("CheckNum_")) {
                                entityLotNo.update(item -> item.setNum_(item.getNum_() + data.getDouble("CheckNum_")));
                            }
                        }
                    } else {
                        // Sales and return documents write lot rows directly, keyed by part, lot,
                        // document and source number. Returns record an inbound type and sales an
                        // outbound type, and new rows start non-final with UsedNum_ 0.
                        if (tbType.equals(TBType.BC.name()) || tbType.equals(TBType.AG.name())) {
                            EntityOne<LotNoDetailEntity> lotEntity = EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, tbNo, srcNo);
                            if (lotEntity.isEmpty()) {
                                lotEntity.orElseInsert(item -> {
                                    item.setCorpNo_(this.getCorpNo());
                                    item.setPartCode_(partCode);
                                    item.setLotNo_(lotNo);
                                    item.setTBDate_(tbDate);
                                    item.setTBNo_(tbNo);
                                    item.setType_(tbType.equals(TBType.AG.name()) ? LotNoDetailEntity.LotNoTypeEnum.入库 : LotNoDetailEntity.LotNoTypeEnum.出库);
                                    item.setNum_(data.getDouble("CheckNum_"));
                                    item.setUsedNum_(0.0);
                                    item.setCWCode_(cwCode);
                                    item.setFinal_(false);
                                    item.setSrcNo_(srcNo);
                                });
                            } else {
                                // Later scans of the same key add their CheckNum_ to the stored
                                // Num_.
                                lotEntity.update(item -> item.setNum_(item.getNum_() + data.getDouble("CheckNum_")));
                            }
                        } else {
                            // Other prefixes hand off to a bean found by name, such as lotNo_BA or
                            // lotNo_BO.
                            LotNoManager lotNoManager = (LotNoManager) Application.getBean(this, "lotNo_" + tbType);
                            lotNoManager.save(tbNo, lotNo, tbDate, partCode, data.getDouble("CheckNum_"), cwCode, srcNo);
                        }
                    }
                }

            }
            // The barcode step runs once after the loop. The barcode must already have a
            // Tranbarcode record from inbound scanning, and the record found gets this document
            // number in BCNo_.
            if (headIn.hasValue("Barcode_")) {
                EntityOne.open(this, Tranbarcode.class, headIn.getString("Barcode_"))
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("此商品还未进行入库扫码，请先入库扫码"))).update(b -> {
                            b.setBCNo_(tbNo);
                        });

            }

            tx.commit();
        }
        return true;
    }

    /**
     * 根据单据明细生成复检记录
     */
    public boolean save() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNoAll = headIn.getString("TBNo_");

        List<String> list = new ArrayList<>();
        String[] typeList = tbNoAll.split(",");
        for (String type : typeList) {
            list.add(type);
        }
        String tbType = typeList[0].substring(0, 2);
        String tbTable = switch (TBType.of(tbType)) {
            //领料单
            case BA -> {
                DataValidateException.stopRun(Lang.as("领料单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            //销售单
            case BC -> {
                DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranB1B";
            }
            //出库单
            case BO -> {
                DataValidateException.stopRun(Lang.as("出库单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            //退货单
            case AG -> {
                DataValidateException.stopRun(Lang.as("退货单号不允许为空！"), Utils.isEmpty(tbNoAll));
                yield "TranB2B";
            }
            default -> throw new WorkingException(Lang.as("不支持的单别！"));
        };

        //查询所有单序的出库复检记录
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byRange("TBNo_", list.toArray(new String[0]));
        bq.add("select * from %s", "inspection");
        MysqlQuery mq = bq.open();

        //拼接单号列表
        StringBuffer sbTBNo = new StringBuffer();
        for (String s : list) {
            String o1 = String.format("'%s',", escape(s));
            sbTBNo.append(o1);
        }
        sbTBNo.deleteCharAt(sbTBNo.length() - 1);

        // For sales documents under the JiangShan plugin, any part code on more than one detail
        // line across the listed documents stops the run.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && tbType.equals(TBType.BC.name())) {
            //查询同一单同一产品是否有多笔数据
            MysqlQuery query = new MysqlQuery(this);
            query.add("select PartCode_ from %s", tbTable);
            query.add("where CorpNo_ ='%s' and TBNo_ in (%s)", this.getCorpNo(), sbTBNo);
            query.add("group by PartCode_");
            query.add("having count(*)>1");
            query.openReadonly();
            DataValidateException.stopRun(
                    Lang.as("当前销售单存在多笔相同的料号，无法出货复检，请在批号管理进行选择批号操作"),
                    !query.eof());
        }

        BuildQuery bq2 = new BuildQuery(this);
        bq2.byField("b.CorpNo_", this.getCorpNo());
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && !tbType.equals(TBType.BO.name())) {
            bq2.byField("p.UseLotNumber_", 1);//出库单以外只取使用批号管控的产品
        }
        bq2.byRange("b.TBNo_", list.toArray(new String[0]));
        // CheckNum_ counts the transecurity rows for each document and line, and becomes 0 through
        // ifnull when the left join finds none.
        bq2.add("select b.TBNo_,b.It_,b.PartCode_,ifnull(s.CheckNum_,0)as CheckNum_,Num_,");
        if (tbType.equals(TBType.AG.name())) {
            bq2.add("b.BCNo_ as OrdNo_,b.BCIt_ as OrdIt_");
        } else {
            bq2.add("b.OrdNo_,b.OrdIt_");
        }
        bq2.add("from %s b", tbTable);
        bq2.add("left join(select CorpNo_,TBNo_,It_,PartCode_,count(*)as CheckNum_ from %s", "transecurity");
        bq2.add("where CorpNo_='%s' and TBNo_ in (%s) group by TBNo_,it_) s", this.getCorpNo(), sbTBNo);
        bq2.add("on s.CorpNo_=b.CorpNo_ and s.TBNo_=b.TBNo_ and s.It_=b.It_");
        bq2.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        MysqlQuery ds = bq2.openReadonly();

        // Under the JiangShan plugin an empty detail result stops with a message for each type;
        // otherwise it just writes nothing and returns true.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            //按单据类别检查是否有需要复检的产品
            if (tbType.equals(TBType.BA.name())) {
                DataValidateException.stopRun(Lang.as("当前领料单没有需要领料复检的产品"), ds.eof());
            } else if (tbType.equals(TBType.BC.name())) {
                DataValidateException.stopRun(Lang.as("当前销售单没有需要出货复检的产品"), ds.eof());
            } else if (tbType.equals(TBType.BO.name())) {
                DataValidateException.stopRun(Lang.as("当前出库单没有需要出货复检的产品"), ds.eof());
            } else {
                DataValidateException.stopRun(Lang.as("当前退货单没有需要退货复检的产品"), ds.eof());
            }
        }

        while (ds.fetch()) {
            // Rows match on TBNo_ and It_. A match keeps its order fields, and a new row takes
            // OrdNo_ and OrdIt_ from the detail. For AG the query selects BCNo_ and BCIt_ under
            // those two names.
            if (mq.locate("TBNo_;It_", ds.getString("TBNo_"), ds.getInt("It_"))) {
                mq.edit();
            } else {
                mq.append();
                mq.setValue("CorpNo_", this.getCorpNo());
                mq.setValue("TBNo_", ds.getString("TBNo_"));
                mq.setValue("PartCode_", ds.getString("PartCode_"));
                mq.setValue("It_", ds.getString("It_"));
                mq.setValue("OrdIt_", ds.getInt("OrdIt_"));
                mq.setValue("OrdNo_", ds.getString("OrdNo_"));
            }
            // Num_ is always refreshed from the detail. CheckNum_ is written only when the count
            // is nonzero, so a stored count is not reset to 0 by a line with no transecurity rows.
            mq.setValue("Num_", ds.getDouble("Num_"));
            if (ds.getDouble("CheckNum_") != 0) {
                mq.setValue("CheckNum_", ds.getDouble("CheckNum_"));
            }
            mq.post();
        }
        return true;
    }

    /**
     * Uses the handle and head passed in rather than dataIn, and returns lot-detail rows for the
     * document in TBNo_.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String lotNo = headIn.getString("LotNo_");
        String tbNo = headIn.getString("TBNo_");
        String tbType = tbNo.substring(0, 2);
        //批号不能为空
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            DataValidateException.stopRun(Lang.as("批号不能为空!"), Utils.isEmpty(lotNo));
        }
        // For OEM_214021 this finds the order line given by It_, with its ManageNo_, part and
        // warehouse, for a lot-controlled part.
        MysqlQuery cdsPart = new MysqlQuery(handle);
        if (PluginFactory.enabled(handle, CustomerList.OEM_214021.class)) {
            String it = headIn.getString("It_");
            cdsPart.add("select h.ManageNo_,b.PartCode_,b.CWCode_ from %s h", "OrdH");
            cdsPart.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
            cdsPart.add("inner join %s p on p.CorpNo_=b.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            cdsPart.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), escape(tbNo));
            cdsPart.add("and b.It_='%s' and UseLotNumber_=1", escape(it));
            cdsPart.openReadonly();
        }
        //查询可出货的批号数据
        MysqlQuery mq = new MysqlQuery(handle);
        if (PluginFactory.enabled(handle, CustomerList.OEM_214021.class)) {
            // When no such order line exists, mq is returned without ever being opened.
            if (!cdsPart.eof()) {
                mq.add("select Final_,LotNo_,Type_,TBNo_,PartCode_,CWCode_,Num_-UsedNum_ as OutNum_ from %s", "t_lotno_detail");
                mq.add("where CorpNo_='%s' and PartCode_='%s'", handle.getCorpNo(), escape(cdsPart.getString("PartCode_")));
                // This lot number is the order line's ManageNo_, not the head's LotNo_, and only
                // final rows with Type_ 0 in the same warehouse qualify.
                mq.add("and LotNo_='%s' and CWCode_='%s'", escape(cdsPart.getString("ManageNo_")),
                        escape(cdsPart.getString("CWCode_")));
                mq.add("and Type_=0 and Final_=1");
                mq.openReadonly();
            }
        } else {
            // For other customers this reads every row of the head's lot for lot-controlled parts
            // whose Used_ is not 2, and then filters them in memory.
            mq.add("select d.Final_,d.LotNo_,d.Type_,d.TBNo_,d.PartCode_,d.CWCode_,d.Num_-d.UsedNum_ as OutNum_,d.Num_");
            mq.add("from %s d", "t_lotno_detail");
            mq.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
            mq.add("where d.CorpNo_='%s' and d.LotNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), escape(lotNo));
            mq.add("and p.Used_<>2");
            mq.openReadonly();

            //批号自动编排数据（带入的）
            while (mq.fetch()) {
                String partCode = mq.getString("PartCode_");
                //是否已经手工录入批号
                if (mq.locate("TBNo_;LotNo_;PartCode_;Final_", tbNo, lotNo, partCode, false) && mq.getDouble("Num_") != 0) {
                    throw new DataValidateException(Lang.as("该商品批号已添加"));
                }
                //检测出库商品批号数量是否有可以出货的批号，没有则删除数据
                if (mq.getInt("Type_") == 0 && mq.getBoolean("Final_") && mq.getDouble("OutNum_") != 0 && lotNo.equals(mq.getString("LotNo_")) ||
                        (tbType.equals(TBType.AG.name())) && mq.getInt("Type_") == 1 && mq.getBoolean("Final_")) {
                } else {
                    mq.delete();//删除不合适的数据
                }
            }
        }
        return mq.setState(1);
    }

    //更新数量
    public boolean updateAll() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();

            MysqlQuery mq = new MysqlQuery(this);
            mq.add("select * from %s", "inspection");
            // TBNo_ is read from the current record of dataIn, not from its head.
            mq.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escape(dataIn.getString("TBNo_")));
            mq.open();
            if (mq.eof()) {
                throw new WorkingException(Lang.as("不存在对应的出货复检记录"));
            }
            // The stored rows and the input must match one to one: the counts must be equal, and
            // every stored It_ must be found in the input. Any mismatch throws before the commit.
            if (mq.size() != dataIn.size()) {
                throw new WorkingException(Lang.as("销售单明细和出货复检记录不一致！"));
            }
            mq.first();
            while (mq.fetch()) {
                if (!dataIn.locate("It_", mq.getInt("It_"))) {
                    throw new WorkingException(Lang.as("销售单明细和出货复检记录不一致！"));
                }
                mq.edit();
                mq.setValue("Num_", dataIn.getDouble("CheckNum_"));
                mq.post();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal,
     * turning O'Neil into O''Neil and a\b into a\\b; null is returned as null.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
