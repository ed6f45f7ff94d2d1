/*
 * Holds the fields of one queue message as a CustomMessageData subclass: a tbNo plus three corp
 * numbers (targetCorpNo, cusTargetCorpNo, supTargetCorpNo), each a plain string with its own
 * getter and setter. No field is checked or derived, and any field that is never set stays null.
 */
package com.sytenix.ord.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

public class BusinessOrderData extends CustomMessageData {

    private String tbNo;
    private String targetCorpNo;

    // 客户账套ID
    private String cusTargetCorpNo;
    private String supTargetCorpNo;

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getTargetCorpNo() {
        return targetCorpNo;
    }

    public void setTargetCorpNo(String targetCorpNo) {
        this.targetCorpNo = targetCorpNo;
    }

    public String getCusTargetCorpNo() {
        return cusTargetCorpNo;
    }

    public void setCusTargetCorpNo(String cusTargetCorpNo) {
        this.cusTargetCorpNo = cusTargetCorpNo;
    }

    public String getSupTargetCorpNo() {
        return supTargetCorpNo;
    }

    public void setSupTargetCorpNo(String supTargetCorpNo) {
        this.supTargetCorpNo = supTargetCorpNo;
    }
}
