package site.diteng.common.make.service;

public class CallCreateMakePlan {
}
