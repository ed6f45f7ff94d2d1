// Stand-in for the framework's remote server description: where RemoteProxy sends the calls of an api.
package cn.cerc.mis.client;

public interface IRemoteServer {

    /** The api whose calls run on this server. */
    <T> T target(Class<T> api);
}
