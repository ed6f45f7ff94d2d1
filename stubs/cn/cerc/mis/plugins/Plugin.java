// Stand-in for the framework's Plugin: a bean that adds corp-specific behaviour to a page or service.
package cn.cerc.mis.plugins;

import java.util.List;

public interface Plugin {

    /** Corps the plugin serves; null: no corp restriction. */
    default List<String> getSupportCorpList() {
        return null;
    }

    /** Called with the page or service that asks for the plugin; false: the plugin does not apply to it. */
    default boolean setOwner(Object owner) {
        return true;
    }
}
