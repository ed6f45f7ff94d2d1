// Stand-in for the framework's base of object queue messages (cn.cerc.mis.queue.CustomMessageData): a
// plain object stored as JSON; token names the session of the page that pushed it.
package cn.cerc.mis.queue;

public class CustomMessageData {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** False stops the push of an incomplete message. */
    public boolean validate() {
        return true;
    }
}
