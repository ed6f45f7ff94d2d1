/*
 * Turns backtick-separated strings into three-field items kept in a list. The constructor fills
 * the list once, and callers then loop over it with for-each or count it with size().
 */
package com.sytenix.ord.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SPParts implements Iterable<SPParts.SPItem> {
    private List<SPItem> items = new ArrayList<>();

    public SPParts(String[] values) {
        for (String arr : values) {
            // Example: "A`1`P" gives A, 1, P, and pieces past the third are ignored. Fewer than
            // three pieces throws ArrayIndexOutOfBoundsException. Because split drops trailing
            // empty pieces, "A`1`" fails too.
            String[] item = arr.split("`");
            items.add(new SPItem(item[0], item[1], item[2]));
        }
    }

    @Override
    public Iterator<SPItem> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public static class SPItem {
        private String tbNo;
        private String tbIt;
        private String partCode;

        public SPItem(String tbNo, String tbIt, String partCode) {
            this.tbNo = tbNo;
            this.tbIt = tbIt;
            this.partCode = partCode;
        }

        public String getTbNo() {
            return tbNo;
        }

        public String getTbIt() {
            return tbIt;
        }

        //物料代码
        public String getPartCode() {
            return partCode;
        }
    }
}
