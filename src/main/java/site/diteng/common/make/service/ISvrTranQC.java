package site.diteng.common.make.service;

public interface ISvrTranQC {
}
