package site.diteng.common.pur.entity;

public class Trana2b {
}
