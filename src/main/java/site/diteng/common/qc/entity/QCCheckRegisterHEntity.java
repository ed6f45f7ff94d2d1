package site.diteng.common.qc.entity;

public class QCCheckRegisterHEntity {
}
