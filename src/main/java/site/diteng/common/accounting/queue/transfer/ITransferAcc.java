package site.diteng.common.accounting.queue.transfer;

public class ITransferAcc {
}
