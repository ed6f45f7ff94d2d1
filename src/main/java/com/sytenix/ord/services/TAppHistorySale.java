/*
 * Serves read-only sales-history lookups for the current corporation, each reading its parameters
 * from the request head and appending the result rows to the output dataset. The header lookup
 * merges OrdH, TranB1H and TranB2H headers into one list filtered by customer, status and an
 * optional update-date range. The detail lookup takes one document number and uses its TB_ type to
 * pick the matching body/header table pair. Both history lookups raise WorkingException when no
 * row matches. The part-class lookup first resolves the corporation's industry from the cached
 * company info.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;

@Component
@Scope("prototype")
public class TAppHistorySale extends CustomService {

    @Autowired
    private OurInfoList ourInfoList;

    /**
     * 产品分类
     */
    public boolean GetPartClassList() throws WorkingException, ServiceExecuteException, CorpNotFindException {
        // Fails with CorpNotFindException when the cache has no entry for the corporation, so no
        // query is built for an unknown corp.
        String industry = ((OurInfoEntity) ourInfoList.get(this.getCorpNo())
                .orElseThrow(() -> new CorpNotFindException(this.getCorpNo())))
                .getIndustry_();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pc.Code_,pc.Name_ from %s pc ", "PartClass");
        ds.add("where pc.Industry_='%s'", industry);
        ds.add("order by pc.Code_,pc.It_");// 按类别次序排序
        ds.open();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 查询历史交易记录主档
     */
    public boolean search_TranHistory_HDetail() throws WorkingException {
        DataRow headIn = dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", getCorpNo());
        // Each EXISTS clause matches the outer header table by its bare name (OrdH, TranB1H,
        // TranB2H), so headers without any body row are left out; the corp number is written
        // straight into the SQL as an N-prefixed literal.
        String ordBExists = String.format("exists(select tbno_ from %s where CorpNo_=N'%s' and TBNo_=OrdH.TBNo_ ) ",
                "OrdB", this.getCorpNo());
        String tranB1BExists = String.format("exists(select tbno_ from %s where CorpNo_=N'%s' and TBNo_=TranB1H.TBNo_ ) ",
                "TranB1B", this.getCorpNo());
        String tranB2BExists = String.format("exists(select tbno_ from %s where CorpNo_=N'%s' and TBNo_=TranB2H.TBNo_ ) ",
                "TranB2B", this.getCorpNo());
        // Only the From key is tested, but To is read too; one day is added to it so that updates
        // made later on the To day itself still fall inside the range.
        if (headIn.exists("UpdateDate_From")) {
            query.byBetween("UpdateDate_", headIn.getFastDate("UpdateDate_From"), headIn.getFastDate("UpdateDate_To").inc(Datetime.DateType.Day, 1));
        }
        query.byField("Status_", 1);//仅查询有状态，不处于正常编辑状态的单据
        // Applied whether or not CusCode_ was sent, unlike the optional date and MaxRecord_
        // filters.
        query.byField("CusCode_", headIn.getString("CusCode_"));
        if (headIn.exists("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 合并 OrdH、TranB1H、TranB2H 三类单据主档（仅含有明细的单据）
        query.add("select * from ((select  TB_,TBDate_,TBNo_,CusCode_,UpdateUser_,UpdateDate_,");
        query.add("CorpNo_,Status_,Final_,TOriAmount_ from %s ", "OrdH");
        query.add("where %s) union all ", ordBExists);
        query.add("(select TB_,TBDate_,TBNo_,CusCode_,UpdateUser_,UpdateDate_,");
        query.add("CorpNo_,Status_,Final_,TOriAMount_ ");
        query.add("from %s ", "TranB1H");
        query.add("where %s) union all ", tranB1BExists);
        query.add("(select TB_,TBDate_,TBNo_,CusCode_,UpdateUser_,UpdateDate_,CorpNo_,Status_,");
        query.add("Final_,TOriAmount_ from %s", "TranB2H");
        query.add("where %s)) T ", tranB2BExists);
        // Sorting by TBDate_ interleaves the three document types by date.
        query.setOrderText("Order by TBDate_");
        MysqlQuery cdsTmp = query.open();
        // An empty result is reported as an error naming the customer code, not returned as an
        // empty dataset.
        if (cdsTmp.eof()) {
            throw new WorkingException(java.lang.String.format(Lang.as("%s交易历史记录不存在，请确认！"),
                    headIn.getString("CusCode_")));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 查询历史交易记录明细
     */
    public boolean search_TranHistory_BDetail() throws WorkingException {
        DataRow headIn = dataIn().head();
        BuildQuery query = new BuildQuery(this);
        // Filters use the b/h aliases that every branch below gives its body and header tables.
        query.byField("h.CorpNo_", getCorpNo());
        if (headIn.exists("TBDate_From")) {
            // Unlike the header search, the To date is not moved forward by a day here.
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        query.byField("b.TBNo_", headIn.getString("TBNo_"));
        query.byField("h.CusCode_", headIn.getString("CusCode_"));

        // OD reads OrdB/OrdH and BC reads TranB1B/TranB1H; any other TB_ value falls through to
        // TranB2B/TranB2H.
        if (headIn.getString("TB_").equals(TBType.OD.name())) {
            query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ ");
            query.add("from %s b ", "OrdB");
            query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        } else if (headIn.getString("TB_").equals(TBType.BC.name())) {
            query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ ");
            query.add("from %s b", "TranB1B");
            query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H");
        } else {
            query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ ");
            query.add("from %s b ", "TranB2B");
            query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H");
        }
        MysqlQuery cdsTmp = query.open();
        if (cdsTmp.eof()) {
            throw new WorkingException(java.lang.String.format(Lang.as("%s交易历史记录不存在，请确认！"),
                    headIn.getString("CusCode_")));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }
}
