package site.diteng.common.pdm.entity;

public class BomL1Entity {
}
