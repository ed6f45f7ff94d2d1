package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;

/**
 * The message-push connection of a page (the real client subscribes to the user's topic with it): printed as
 * an empty div carrying the client id, corp and user, as there is no push client here.
 */
public class UIMqttConnect extends UIComponent {

    public UIMqttConnect(UIComponent owner) {
        super(owner);
        // The values are carried as attributes on a div of class mqttConnect, set through
        // setCssProperty: data-client-id, data-corp-no and data-user-code.
        setRootLabel("div");
        setCssClass("mqttConnect");
    }

    public UIMqttConnect setClientId(String clientId) {
        setCssProperty("data-client-id", clientId);
        return this;
    }

    public UIMqttConnect setCorpNo(String corpNo) {
        setCssProperty("data-corp-no", corpNo);
        return this;
    }

    public UIMqttConnect setUserCode(String userCode) {
        setCssProperty("data-user-code", userCode);
        return this;
    }
}
