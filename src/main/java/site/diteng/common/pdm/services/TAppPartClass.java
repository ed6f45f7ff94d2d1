package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * The second and third level part classes used by the corp's parts (PartInfo), under the given upper ones;
 * and the sales (BC) or retail sales (BE) to ship, with what their lines come to by part class.
 */
@Component
public class TAppPartClass implements IService {

    public DataSet GetClass2List(IHandle handle, DataRow headIn) {
        return list(handle, headIn, "Class2_", "Class1_");
    }

    public DataSet GetClass3List(IHandle handle, DataRow headIn) {
        return list(handle, headIn, "Class3_", "Class1_", "Class2_");
    }

    /**
     * Lists the distinct values of field among the corp's parts whose upper classes equal those in
     * headIn. For example, GetClass3List with Class1_ "A" and Class2_ "B" gives the Class3_ values
     * found under A/B.
     */
    private static DataSet list(IHandle handle, DataRow headIn, String field, String... upper) {
        MysqlQuery query = new MysqlQuery(handle);
        // ifnull turns a null class into '', so after distinct the parts with no class make up one
        // '' row.
        query.add("select distinct ifnull(%s,'') as %s from %s", field, field, "PartInfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // Every upper class is an equality condition, so class 2 is scoped by class 1, and class 3
        // by classes 1 and 2 together.
        for (String item : upper)
            where.eq(item, headIn.getString(item));
        where.build();
        query.add("order by %s", field);
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }

    /** The sales (BC) of the period, warehouse WHCode_ and status Status_ (1 confirmed, 0 draft). */
    public DataSet GetFindList(IHandle handle, DataRow headIn) {
        BuildQuery f = findList(handle, headIn, TBType.BC.name());
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName,h.SalesCode_,u.Name_ as SalesName_,");
        f.add("h.WHCode_,h.TOriAmount_,h.Status_,h.ScanStatus_");
        f.add("from %s h", "TranB1H");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.SalesCode_", "userinfo");
        return new DataSet().appendDataSet(f.openReadonly()).setOk();
    }

    /** The retail sales (BE) of the period and status Status_, with their member card (CardNo_, CardName_). */
    public DataSet GetFindBEList(IHandle handle, DataRow headIn) {
        BuildQuery f = findList(handle, headIn, TBType.BE.name());
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,h.CardNo_,");
        f.add("(select max(v.Name_) from %s v where v.CorpNo_=h.CorpNo_ and v.Code_=h.CardNo_) as CardName_,",
                "vipcard");
        f.add("h.SalesCode_,u.Name_ as SalesName_,h.WHCode_,h.TOriAmount_,h.Status_");
        f.add("from %s h", "TranB2H");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.SalesCode_", "userinfo");
        return new DataSet().appendDataSet(f.openReadonly()).setOk();
    }

    /** The lines of the sales listed in dataIn (TBNo_), added up by part class and part. */
    public DataSet Download(IHandle handle, DataSet dataIn) {
        return summary(handle, dataIn, "TranB1B");
    }

    /** The lines of the retail sales listed in dataIn (TBNo_), added up by part class and part. */
    public DataSet BEDownload(IHandle handle, DataSet dataIn) {
        return summary(handle, dataIn, "TranB2B");
    }

    private static BuildQuery findList(IHandle handle, DataRow headIn, String tb) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", tb);
        // The period applies only when both ends are given; one end alone sets no date limit.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To"))
            f.byBetween("h.TBDate_", new Datetime(headIn.getString("TBDate_From")).getDate(),
                    new Datetime(headIn.getString("TBDate_To")).getDate());
        // Without Status_, only statuses 0 to 1 are listed, that is drafts and confirmed
        // documents.
        if (headIn.hasValue("Status_"))
            f.byField("h.Status_", headIn.getInt("Status_"));
        else
            f.byRange("h.Status_", 0, 1);
        if (headIn.hasValue("WHCode_"))
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        f.setOrder("order by h.TBDate_,h.TBNo_");
        return f;
    }

    private static DataSet summary(IHandle handle, DataSet dataIn, String tableB) {
        List<String> tbNos = new ArrayList<>();
        for (DataRow row : dataIn)
            tbNos.add(row.getString("TBNo_"));
        BuildQuery f = new BuildQuery(handle);
        f.byField("b.CorpNo_", handle.getCorpNo());
        f.byRange("b.TBNo_", tbNos);
        f.add("select ifnull(pi.Class1_,'') as Class1_,ifnull(pi.Class2_,'') as Class2_,ifnull(pi.Class3_,'') as Class3_,");
        f.add("b.PartCode_,max(b.Desc_) as Desc_,max(b.Spec_) as Spec_,max(b.Unit_) as Unit_,sum(b.Num_) as Num_");
        f.add("from %s b", tableB);
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // Lines are grouped by part, so Desc_, Spec_ and Unit_ go through max() and Num_ adds up
        // over every listed document. For example, 3 on one document plus 2 on another gives Num_
        // 5. The left join keeps parts missing from PartInfo, with empty classes.
        f.setOrder("group by pi.Class1_,pi.Class2_,pi.Class3_,b.PartCode_ order by Class1_,Class2_,Class3_,b.PartCode_");
        return new DataSet().appendDataSet(f.openReadonly()).setOk();
    }
}
