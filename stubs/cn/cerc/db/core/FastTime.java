// Stand-in for the framework's time-of-day value (cn.cerc.db.core.FastTime): toString is "HH:mm:ss".
package cn.cerc.db.core;

public class FastTime extends Datetime {
    private static final long serialVersionUID = 1L;

    public FastTime() {
        super();
    }

    public FastTime(String text) {
        super(text);
    }

    @Override
    public String toString() {
        return getTime();
    }
}
