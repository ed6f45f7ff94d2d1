package site.diteng.common.stock.entity;

/**
 * A product of the corp with its stock as the scanning pages keep it: code, description, unit,
 * price, barcodes and the number in a box.
 */
public class PartStockEntityCache {
    /**
     * Public fields start empty or zero rather than null.
     */
    public String Code_ = "";
    public String Desc_ = "";
    public String Spec_ = "";
    public String Unit_ = "";
    /**
     * Barcode_, BoxCode_ and BoxNum_ stay here; a record built from this object does not carry
     * them.
     */
    public String Barcode_ = "";
    public String BoxCode_ = "";
    public double BoxNum_;
    public double ListUP_;
    public double Stock_;

    /** An empty record of a product for a list shown to the user. */
    public PartStockRecord partStockRecord() {
        return new PartStockRecord();
    }

    /** This product as a record of a list shown to the user. */
    public PartStockRecord asPartInfoRecord() {
        // Each call builds a new record, and later changes to this object do not reach it.
        PartStockRecord item = new PartStockRecord();
        item.setPartCode(Code_);
        item.setDesc(Desc_);
        item.setSpec(Spec_);
        item.setUnit(Unit_);
        item.setListUP(ListUP_);
        item.setStock(Stock_);
        return item;
    }

    public static class PartStockRecord {
        /**
         * Fields start empty or zero rather than null.
         */
        private String partCode = "";
        private String desc = "";
        private String spec = "";
        private String unit = "";
        private double listUP;
        private double stock;

        public String getPartCode() {
            return partCode;
        }

        public void setPartCode(String partCode) {
            this.partCode = partCode;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getSpec() {
            return spec;
        }

        public void setSpec(String spec) {
            this.spec = spec;
        }

        /** Description and spec, as the lists show them. */
        public String getDescSpec() {
            // Desc "Bolt" with spec "M6" gives "Bolt,M6"; an empty or null spec gives just the
            // description.
            return spec == null || "".equals(spec) ? desc : desc + "," + spec;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public double getListUP() {
            return listUP;
        }

        public void setListUP(double listUP) {
            this.listUP = listUP;
        }

        public double getStock() {
            return stock;
        }

        public void setStock(double stock) {
            this.stock = stock;
        }
    }
}
