package com.sytenix.api.shunfeng.print;

import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest;

import site.diteng.common.admin.other.exception.WorkingException;

/**
 * The cloud print of SF Express (顺丰) waybills for a customer account. This program is not
 * connected to SF's system, so a print request answers that.
 */
public class SFLaaSLogisticsPrint {
    private final String clientCode;
    private final String checkWord;

    /**
     * Keeps the account's client code and check word for the print call.
     */
    public SFLaaSLogisticsPrint(String clientCode, String checkWord) {
        this.clientCode = clientCode;
        this.checkWord = checkWord;
    }

    public String callCloudPrint(String tbNo, String fastMail, SFLaaSOrderCreateRequest.ContactInfo sender,
            SFLaaSOrderCreateRequest.ContactInfo recipient, int printNum, String remark, String templateUrl)
            throws WorkingException {
        // Always throws before any argument is read; callers get a WorkingException, never a
        // result.
        throw new WorkingException("顺丰云打印接口未接入");
    }
}
