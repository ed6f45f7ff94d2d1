// Stand-in for the framework's PluginFactory: finds the plugin beans of a type that apply to an owner
// (a page or service, an IHandle) by the owner's corp and the plugin's setOwner.
package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

public class PluginFactory {

    public static <T> List<T> getPlugins(Object owner, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (T item : SpringBean.context().getBeansOfType(clazz).values()) {
            if (item instanceof Plugin plugin && !applies(plugin, owner))
                continue;
            result.add(item);
        }
        return result;
    }

    public static <T> Optional<T> getPlugin(Object owner, Class<T> clazz) {
        return getPlugins(owner, clazz).stream().findFirst();
    }

    /** Whether the plugin class (a bean, or a class with a no-arg constructor) applies to the owner. */
    public static boolean enabled(Object owner, Class<?> clazz) {
        if (!getPlugins(owner, clazz).isEmpty())
            return true;
        if (!Plugin.class.isAssignableFrom(clazz) || clazz.isInterface())
            return false;
        try {
            return applies((Plugin) clazz.getDeclaredConstructor().newInstance(), owner);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static boolean applies(Plugin plugin, Object owner) {
        List<String> corps = plugin.getSupportCorpList();
        if (corps != null) {
            String corpNo = owner instanceof IHandle handle ? handle.getCorpNo() : null;
            if (corpNo == null || !corps.contains(corpNo))
                return false;
        }
        return plugin.setOwner(owner);
    }
}
