/*
 * Four transfer states: pending, in progress, transferred, and abnormal documents.
 */
package site.diteng.common.ar.entity;

public enum ToBillTypeEnum {
    待抛转, 抛转中, 已抛转, 异常单据;
}
