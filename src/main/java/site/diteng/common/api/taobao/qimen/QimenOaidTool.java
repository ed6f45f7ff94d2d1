package site.diteng.common.api.taobao.qimen;

import com.qimen.api.response.ReceiverinfoQueryResponse;
import com.taobao.api.ApiException;

import site.diteng.common.admin.other.exception.WorkingException;

/**
 * Decrypts the masked receiver of a Taobao order through the Qimen API. This program is not
 * connected to Qimen, so decrypting answers that.
 */
public class QimenOaidTool {

    public static ReceiverinfoQueryResponse.ReceiverInfo decrypt(String ownerCode, String deliveryOrderCode,
            String oaid) throws ApiException, WorkingException {
        // Always throws, so callers never get receiver info from here.
        throw new ApiException("奇门接口未接入，无法解密收货人信息");
    }
}
