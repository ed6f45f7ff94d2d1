package site.diteng.common.pdm.entity;

public class PartreplaceLogEntity {
}
