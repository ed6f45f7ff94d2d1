package site.diteng.common.make.entity;

public class Makelistb {
}
