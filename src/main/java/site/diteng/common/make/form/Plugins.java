package site.diteng.common.make.form;

public class Plugins {
}
