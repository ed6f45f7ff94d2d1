// Stand-in for the framework's page (cn.cerc.mis.core.IPage): what a form method returns. execute()
// writes the page to the form's response and returns null, or returns "redirect:<url>".
package cn.cerc.mis.core;

import java.io.IOException;

import jakarta.servlet.ServletException;

public interface IPage {

    IForm getForm();

    /** Gives a page made without its form (e.g. new JspPage()) the form that returned it. */
    default void setForm(IForm form) {
    }

    String execute() throws ServletException, IOException;
}
