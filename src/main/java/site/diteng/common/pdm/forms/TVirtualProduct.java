package site.diteng.common.pdm.forms;

/**
 * Virtual products: codes in braces such as {03} (discount) or {09} (coupon) that stand for money, not
 * goods, so they carry no stock or cost.
 */
public class TVirtualProduct {

    public boolean IsVirtual(String partCode) {
        // Only the prefix is checked: "{03}X" matches, while "{3}" and null do not.
        return partCode != null && partCode.matches("\\{\\d{2}\\}.*");
    }
}
