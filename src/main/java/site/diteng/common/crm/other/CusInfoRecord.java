package site.diteng.common.crm.other;

public class CusInfoRecord {
}
