package site.diteng.common.make.other;

public class TranMKStore {
}
