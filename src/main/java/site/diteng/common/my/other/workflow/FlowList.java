package site.diteng.common.my.other.workflow;

public class FlowList {
}
