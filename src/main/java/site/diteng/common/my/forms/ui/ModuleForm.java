/*
 * Builds a module's entry page from the Spring context: every bean carrying @Webform whose module
 * equals this form's module, except this form itself, is kept when SecurityPolice.check allows it
 * for the current form. The module key is the annotation's module, or the class's simple name when
 * the annotation is absent or its module is empty. The links are sorted by menu group and then by
 * name, and ModuleLinks prints the readme followed by one heading and list per group, which relies
 * on that order so that each group shows once.
 */
package site.diteng.common.my.forms.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;

/**
 * The entry page of a module: its readme, then a link to every page (@Webform) of the module that
 * the signed-in user may open, grouped by menu group.
 */
public abstract class ModuleForm extends CustomForm {

    /**
     * Injected by Spring, so execute only works on a form created as a bean.
     */
    @Autowired
    private ApplicationContext context;

    /** A short text telling what the module is for. */
    public abstract String getModuleReadme();

    public IPage execute() throws Exception {
        // getUserClass strips a CGLIB proxy subclass, so the annotation lookup and the self check
        // below see the declared class.
        Class<?> selfClass = ClassUtils.getUserClass(this.getClass());
        Webform self = AnnotationUtils.findAnnotation(selfClass, Webform.class);
        String module = self != null && !"".equals(self.module()) ? self.module() : selfClass.getSimpleName();

        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(self != null ? self.name() : module);

        List<FormLink> links = new ArrayList<>();
        for (String beanName : context.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> type = context.getType(beanName);
            if (type == null)
                continue;
            // The bean type is unwrapped the same way, so a proxied bean of this very form still
            // matches selfClass and is skipped.
            type = ClassUtils.getUserClass(type);
            Webform info = AnnotationUtils.findAnnotation(type, Webform.class);
            if (info == null || type == selfClass || !module.equals(info.module()))
                continue;
            if (!SecurityPolice.check(this, type))
                continue;
            links.add(new FormLink(type.getSimpleName(), info.name(), info.group()));
        }
        // The output starts a new list whenever the group changes, so equal groups must sit next
        // to each other; ordinal order puts groups in enum order, and names order the links within
        // a group.
        links.sort(Comparator.comparing((FormLink item) -> item.group.ordinal()).thenComparing(item -> item.name));

        new ModuleLinks(page.getContent(), getModuleReadme(), links);
        return page;
    }

    private record FormLink(String formId, String name, MenuGroupEnum group) {
    }

    /** The readme and the links, a list per menu group. */
    private static class ModuleLinks extends UIComponent {
        private final String readme;
        private final List<FormLink> links;

        ModuleLinks(UIComponent owner, String readme, List<FormLink> links) {
            super(owner);
            this.readme = readme;
            this.links = links;
        }

        @Override
        public void output(HtmlWriter html) {
            html.println("<p class=\"readme\">%s</p>", escape(readme));
            if (links.isEmpty()) {
                html.println("<p>没有可用的功能</p>");
                return;
            }
            // Null means no list is open yet, so the first link always opens a heading and no
            // stray closing tag is printed before it.
            MenuGroupEnum group = null;
            for (FormLink link : links) {
                if (link.group != group) {
                    if (group != null)
                        html.println("</ul>");
                    group = link.group;
                    html.println("<h3>%s</h3><ul>", escape(group.name()));
                }
                html.println("<li><a href=\"%s\">%s</a></li>", escape(link.formId), escape(link.name));
            }
            // Closes the last group's list; this is reached only when links is non-empty, so a
            // list is always open here.
            html.println("</ul>");
        }
    }
}
