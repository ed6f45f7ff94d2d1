// Stand-in for the framework's remote service proxy (cn.cerc.mis.client.RemoteProxy): every corp lives
// in this one program, so a call "to another server" runs the bean implementing the api here, as the
// server's target (see IRemoteServer) says.
package cn.cerc.mis.client;

public class RemoteProxy {
    private IRemoteServer server;

    public RemoteProxy server(IRemoteServer server) {
        this.server = server;
        return this;
    }

    public <T> T target(Class<T> api) {
        if (server == null)
            throw new IllegalStateException("RemoteProxy: no server set");
        return server.target(api);
    }
}
