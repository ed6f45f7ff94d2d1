// Stand-in for the framework's failed service call (cn.cerc.mis.client.ServiceExecuteException), thrown
// by ServiceSign.elseThrow() and its kin with the service's message.
package cn.cerc.mis.client;

public class ServiceExecuteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
