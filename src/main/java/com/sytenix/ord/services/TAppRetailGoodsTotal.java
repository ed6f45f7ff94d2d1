package com.sytenix.ord.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * 零售商品统计: the confirmed retail sales (BE) of a period by product, with the quantity each salesman sold.
 */
@Component
@Scope("prototype")
public class TAppRetailGoodsTotal implements IService {

    /**
     * One row per product: Num, OriAmount, SpareNum, SpareAmount, and User0, User1... the quantity of each
     * salesman; the head holds UserCount, and for each i the salesman's code in User{i} and name in UserName{i}.
     */
    public DataSet retailGoodsTotal(IHandle handle, DataRow headIn) {
        DataSet lines = new DataSet();
        TAppCurrentSaleAnalyse.readLines(handle, headIn, "TranB2H", "TranB2B", TBType.BE.name(), lines);
        // dataOut gets one row per PartCode_; the loop below finds each line's row by that code.
        DataSet dataOut = TAppCurrentSaleAnalyse.group(lines, "PartCode_");
        Map<String, String> users = new LinkedHashMap<>();
        // Sorting by salesman code makes the numbering follow code order: the lowest code gets
        // User0.
        lines.setSort("SalesCode_");
        for (DataRow line : lines) {
            if (!users.containsKey(line.getString("SalesCode_")))
                users.put(line.getString("SalesCode_"), "User" + users.size());
        }
        DataRow head = dataOut.head();
        head.setValue("UserCount", users.size());
        for (DataRow line : lines) {
            String field = users.get(line.getString("SalesCode_"));
            // Drops the four letters of "User" to get the index back, e.g. "User12" gives 12, used
            // to name UserName12.
            int i = Integer.parseInt(field.substring(4));
            head.setValue(field, line.getString("SalesCode_"));
            // A salesman with no name is shown by his code.
            head.setValue("UserName" + i, Utils.isEmpty(line.getString("SalesName_")) ? line.getString("SalesCode_")
                    : line.getString("SalesName_"));
            DataRow row = dataOut.lookup("PartCode_", line.getString("PartCode_"));
            // Adds this line's quantity to its salesman's column on the product's row, kept to
            // four decimals.
            row.setValue(field, Utils.roundTo(row.getDouble(field) + line.getDouble("Num_"), -4));
        }
        for (DataRow row : dataOut) {
            row.setValue("Num", row.getDouble("Num_"));
            row.setValue("OriAmount", row.getDouble("Amount_"));
            row.setValue("SpareNum", row.getDouble("SpareNum_"));
            row.setValue("SpareAmount", row.getDouble("SpareAmount_"));
        }
        dataOut.setSort("PartCode_");
        return dataOut.setState(1);
    }

    /** The retail lines of a product, of one salesman when SalesCode_ is given, only gift lines when onlySpare. */
    public DataSet getSalesDetail(IHandle handle, DataRow headIn) {
        DataRow filter = new DataRow();
        // Works on a copy so the caller's head is not changed; readLines expects the gift filter
        // under SpareOnly_.
        filter.copyValues(headIn);
        filter.setValue("SpareOnly_", headIn.getBoolean("onlySpare"));
        DataSet dataOut = new DataSet();
        TAppCurrentSaleAnalyse.readLines(handle, filter, "TranB2H", "TranB2B", TBType.BE.name(), dataOut);
        dataOut.setSort("TBDate_", "TBNo_", "It_");
        return dataOut.setState(1);
    }
}
