/*
 * Holds ServiceSign constants for two services: SvrQimenDeliveryConfirm with its single execute
 * sign, and TAppVineLink with four search signs. Each Complete sign has a CompleteDetail sign
 * beside it with its own method string.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class MallServices {
    public static class SvrQimenDeliveryConfirm {
        public static final ServiceSign execute = new ServiceSign("SvrQimenDeliveryConfirm.execute");
    }

    public static class TAppVineLink {
        public static final ServiceSign Search_CusDAComplete = new ServiceSign("TAppVineLink.Search_CusDAComplete");
        public static final ServiceSign Search_CusDACompleteDetail = new ServiceSign("TAppVineLink.Search_CusDACompleteDetail");
        public static final ServiceSign Search_MyDAComplete = new ServiceSign("TAppVineLink.Search_MyDAComplete");
        public static final ServiceSign Search_MyDACompleteDetail = new ServiceSign("TAppVineLink.Search_MyDACompleteDetail");
    }
}
