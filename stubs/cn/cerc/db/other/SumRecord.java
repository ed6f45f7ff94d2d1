// Stand-in for the framework's totals row (cn.cerc.db.other.SumRecord): after addField(...) and run()
// it holds, for each added field, the sum of that field over every row of the DataSet; run(true)
// also appends that totals row to the DataSet.
package cn.cerc.db.other;

import java.util.LinkedHashSet;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class SumRecord extends DataRow {
    private static final long serialVersionUID = 1L;
    private final DataSet dataSet;
    private final Set<String> sumFields = new LinkedHashSet<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            sumFields.add(field);
        return this;
    }

    /** run(); with appendTotal it also appends a totals row holding the sums (the cursor ends on it). */
    public SumRecord run(boolean appendTotal) {
        run();
        if (appendTotal) {
            dataSet.append();
            for (String field : sumFields)
                dataSet.setValue(field, getDouble(field));
        }
        return this;
    }

    public SumRecord run() {
        for (String field : sumFields) {
            double total = 0;
            for (DataRow row : dataSet.records())
                total += row.getDouble(field);
            setValue(field, total);
        }
        return this;
    }
}
