package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * What prices the signed-in user may see and change: per price kind a user setting kept in
 * user_option under "ReportOptions.<kind>" (0 hide, 1 read only, 2 read and write); unset is 2.
 */
public class ReportOptions {
    private final IHandle handle;
    private final String corpNo;
    private final String userCode;

    public ReportOptions(IHandle handle) {
        // These are the settings of the signed-in user of the signed-in corp.
        this(handle, handle.getCorpNo(), handle.getUserCode());
    }

    /** The settings of user userCode of corp corpNo (e.g. the supplier's user of a document). */
    public ReportOptions(IHandle handle, String corpNo, String userCode) {
        this.handle = handle;
        this.corpNo = corpNo;
        this.userCode = userCode;
    }

    private UserPriceControlEnum read(String kind) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "user_option");
        query.addWhere().eq("CorpNo_", corpNo).eq("UserCode_", userCode)
                .eq("Code_", "ReportOptions." + kind).build();
        query.openReadonly();
        // A missing row or an empty value counts as read and write, the same as unset.
        if (query.eof() || "".equals(query.getString("Value_")))
            return UserPriceControlEnum.upReadWrite;
        // The stored number indexes UserPriceControlEnum in declaration order, so reordering that
        // enum changes what stored values mean. A negative or too large value falls back to
        // upReadWrite.
        int value = query.getInt("Value_");
        UserPriceControlEnum[] items = UserPriceControlEnum.values();
        return value >= 0 && value < items.length ? items[value] : UserPriceControlEnum.upReadWrite;
    }

    /** The name printed as the corp's name in the report headers (the corp's full name). */
    public String getCorpName() {
        // This looks up this object's corpNo, which may differ from the handle's corp.
        return cn.cerc.db.core.SpringBean.get(site.diteng.common.admin.services.cache.OurInfoList.class)
                .getName(corpNo);
    }

    /** Purchase (in) prices. */
    public UserPriceControlEnum getShowInUP() {
        return read("InUP");
    }

    /** Wholesale (out) prices. */
    public UserPriceControlEnum getShowOutUP() {
        return read("OutUP");
    }

    public UserPriceControlEnum getShowWholesaleUP() {
        // This reads the same setting as getShowOutUP, so the two always agree.
        return read("OutUP");
    }

    /** Cost (bottom) prices. */
    public UserPriceControlEnum getShowBottomUP() {
        return read("BottomUP");
    }

    /** Retail prices. */
    public UserPriceControlEnum getShowRetailUP() {
        // Retail prices are kept under the code "OutUP2", not under a retail name.
        return read("OutUP2");
    }

    public UserPriceControlEnum getShowListUP() {
        return read("ListUP");
    }

    /** The control of the price a customer of that price level buys at. */
    public UserPriceControlEnum getUpControl(CusInfoEntity.OutUPLevelEnum level) {
        // A null level is treated as the wholesale price.
        if (level == null)
            return getShowOutUP();
        return switch (level) {
        case OutUP2_ -> getShowRetailUP();
        case ListUP_ -> getShowListUP();
        case InUP_ -> getShowInUP();
        // Any other level uses the wholesale (OutUP) control.
        default -> getShowOutUP();
        };
    }

    /** Text printed above the lines of a sales document (corp setting "ReportOptions.TranBCHead"). */
    public String getReportTranBCHead() {
        return corpText("TranBCHead");
    }

    /** Text printed below the lines of a sales document (corp setting "ReportOptions.TranBCFoot"). */
    public String getReportTranBCFoot() {
        return corpText("TranBCFoot");
    }

    private String corpText(String kind) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "corp_option");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", "ReportOptions." + kind).build();
        query.openReadonly();
        // When no row exists the result is an empty text.
        return query.eof() ? "" : query.getString("Value_");
    }
}
