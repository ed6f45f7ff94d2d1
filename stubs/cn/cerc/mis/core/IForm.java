// Stand-in for the framework's web form (cn.cerc.mis.core.IForm): a handle with the HTTP request and
// response of one call.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {

    HttpServletRequest getRequest();

    void setRequest(HttpServletRequest request);

    HttpServletResponse getResponse();

    void setResponse(HttpServletResponse response);

    AppClient getClient();

    /** The form's name in URLs, e.g. "FrmTradeBill" */
    String getId();

    void setId(String id);

    /** Runs the form method funcId ("execute" when empty) and returns what is to be sent. */
    String _call(String funcId) throws Exception;
}
