/*
 * Quality-check modes: 免检 no inspection, 抽检 sampling, 全检 full inspection.
 */
package site.diteng.common.make.entity;

public enum QCType {
    免检, 抽检, 全检;
}
