package site.diteng.common.my.forms.ui;

import cn.cerc.ui.ssr.form.FormStringField;

/**
 * The document status filter of a list page: a drop-down of the statuses.
 */
public class StatusField {

    public static FormStringField get(String field) {
        // "-2" is the all-statuses choice. The others are the stored status values 0, 1 and -1.
        return new FormStringField("单据状态", field).toMap("-2", "所有状态").toMap("0", "草稿")
                .toMap("1", "生效").toMap("-1", "作废");
    }
}
