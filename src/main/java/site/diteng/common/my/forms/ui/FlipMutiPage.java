package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

/**
 * Paging of a grid that flips page by page in the real client; the stand-in prints every record.
 */
public class FlipMutiPage extends MutiPage {

}
