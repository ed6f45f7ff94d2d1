package site.diteng.common.admin.config;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

/**
 * Corps that get customer-specific behaviour. Marker plugins are tested with
 * PluginFactory.enabled(handle, CustomerList.X.class); the lists hold corp numbers. This installation
 * serves none of those customers, so the lists are empty.
 */
public class CustomerList {

    /**
     * Its corp list comes from CustomerJiangShanList, which is empty, so it applies to no corp.
     */
    public static class Customer_JiangShan implements Plugin {
        @Override
        public List<String> getSupportCorpList() {
            return CustomerJiangShanList();
        }
    }

    /**
     * Applies to corp 214021 only.
     */
    public static class OEM_214021 implements Plugin {
        @Override
        public List<String> getSupportCorpList() {
            return List.of("214021");
        }
    }

    public static List<String> CustomerJiangShanList() {
        return List.of();
    }

    /** The WeiPai corps (their purchase order page plugin TFrmTranDA_240001 is named after the first). */
    public static List<String> CustomerWeiPaiList() {
        return List.of("240001");
    }

    public static List<String> CustomerGZJewelryList() {
        return List.of();
    }

    public static Boolean isCustomerZheTai(String corpNo) {
        // Always false, so no corp gets the ZheTai rules.
        return false;
    }

    /** Whether the corp may save documents of more than 500 lines. */
    public static boolean skip500BodyVerify(IHandle handle) {
        // Always false, so the 500-line limit holds for every corp.
        return false;
    }
}
