package site.diteng.common.make.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;

/**
 * Processing (outsourcing) prices of products from one supplier, looked up together: prepare the
 * codes first. This installation keeps no processing price list.
 */
public class BatchGetPDPrice {
    private final IHandle handle;
    private final String supCode;
    private final List<String> codes = new ArrayList<>();

    public BatchGetPDPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    /**
     * Each code is kept once, in the order it was first prepared.
     */
    public void prepare(String partCode) {
        if (!codes.contains(partCode))
            codes.add(partCode);
    }

    /** The processing price of the product (0: none kept). */
    public double getPrice(String partCode) {
        return 0;
    }
}
