// Stand-in for the framework's list of book records (cn.cerc.mis.book.BookDataList).
package cn.cerc.mis.book;

import java.util.ArrayList;

public class BookDataList extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
