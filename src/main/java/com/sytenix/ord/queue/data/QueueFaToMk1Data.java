/*
 * Defines a queue message type whose list entries are instances of the same class. A top-level
 * message carries tbNo, project and two lists of QueueFaToMk1Data. dataIn entries are built with
 * the partCode/reqNum constructor, and faDate entries with the four-argument
 * faNo/faIt/objType/objIt constructor. Every entry has every field, but only the fields its
 * constructor sets hold values.
 */
package com.sytenix.ord.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

import java.util.ArrayList;
import java.util.List;

public class QueueFaToMk1Data extends CustomMessageData {

    // 母单编号
    private String tbNo;
    // 接单编号
    private String project;
    // 品号、数量
    private List<QueueFaToMk1Data> dataIn;

    // 格式：BPM单号、事项、id
    private List<QueueFaToMk1Data> faDate;
    private String faNo;
    /**
     * A primitive int, so an entry whose constructor does not set it reads 0 rather than null.
     */
    private int faIt;
    private String objType;
    private String objIt;

    // 品号、数量
    private String partCode;
    /**
     * Boxed Double, so an entry built without a quantity holds null here, and unboxing it would
     * throw.
     */
    private Double reqNum;

    /**
     * Only this constructor creates the two lists. The other two constructors leave dataIn and
     * faDate null, so only add to them on messages built this way.
     */
    public QueueFaToMk1Data() {
        dataIn = new ArrayList<>();
        faDate = new ArrayList<>();
    }


    public QueueFaToMk1Data(String partCode, Double reqNum) {
        this.partCode = partCode;
        this.reqNum = reqNum;
    }

    public QueueFaToMk1Data(String faNo, int faIt, String objType, String objIt) {
        this.faNo = faNo;
        this.faIt = faIt;
        this.objType = objType;
        this.objIt = objIt;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public List<QueueFaToMk1Data> getDataIn() {
        return dataIn;
    }

    public void setDataIn(List<QueueFaToMk1Data> dataIn) {
        this.dataIn = dataIn;
    }

    public String getFaNo() {
        return faNo;
    }

    public void setFaNo(String faNo) {
        this.faNo = faNo;
    }

    public int getFaIt() {
        return faIt;
    }

    public void setFaIt(int faIt) {
        this.faIt = faIt;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getObjIt() {
        return objIt;
    }

    public void setObjIt(String objIt) {
        this.objIt = objIt;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public Double getReqNum() {
        return reqNum;
    }

    public void setReqNum(Double reqNum) {
        this.reqNum = reqNum;
    }

    public List<QueueFaToMk1Data> getFaDate() {
        return faDate;
    }

    public void setFaDate(List<QueueFaToMk1Data> faDate) {
        this.faDate = faDate;
    }
}
