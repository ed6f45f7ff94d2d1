package site.diteng.common.stock.lotNo;

public class LotNoManager {
}
