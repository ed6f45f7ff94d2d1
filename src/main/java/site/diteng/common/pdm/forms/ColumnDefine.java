package site.diteng.common.pdm.forms;

/**
 * One customisable column of a grid: its field, caption and whether the user shows it.
 */
public class ColumnDefine {
    private final String field;
    private final String name;
    /**
     * Columns start visible until the saved choice hides them; setVisible returns this for
     * chaining.
     */
    private boolean visible = true;

    public ColumnDefine(String field, String name) {
        this.field = field;
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public ColumnDefine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
