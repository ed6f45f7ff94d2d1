// Stand-in for the framework's service sign (cn.cerc.mis.client.ServiceSign): names a service method
// "<Service>.<method>". callLocal/callRemote run it in this program and return a new ServiceSign that
// holds the call's dataIn, dataOut and message.
package cn.cerc.mis.client;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.ServiceCaller;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

public class ServiceSign {
    private final String id;
    private ServiceSign sign;
    private IHandle handle;
    private DataSet dataIn;
    private DataSet dataOut;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The sign that was called (itself when it is not a call result). */
    public ServiceSign sign() {
        return sign != null ? sign : this;
    }

    public ServiceSign callLocal(IHandle handle) {
        return call(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return call(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return call(handle, dataIn);
    }

    /**
     * Calls the service for another corp: token is a handle whose session is that corp's (RemoteToken,
     * RemoteHandle). All corps live in this program's database, so it runs here.
     */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        return callLocal(token, dataIn);
    }

    private ServiceSign call(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.sign = this;
        result.handle = handle;
        result.dataIn = dataIn;
        result.dataOut = ServiceCaller.call(handle, id, dataIn);
        return result;
    }

    public DataSet dataIn() {
        if (dataIn == null)
            dataIn = new DataSet();
        return dataIn;
    }

    public DataSet dataOut() {
        if (dataOut == null)
            dataOut = new DataSet();
        return dataOut;
    }

    public boolean isOk() {
        return dataOut().isOk();
    }

    public boolean isFail() {
        return dataOut().isFail();
    }

    /** When the call failed, hands the message to onMessage; returns isFail(). */
    public boolean isFail(Consumer<String> onMessage) {
        if (isFail() && onMessage != null)
            onMessage.accept(message());
        return isFail();
    }

    public String message() {
        return dataOut().message();
    }

    /** dataOut, or ServiceExecuteException with the message when the call failed. */
    public DataSet elseThrow() {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut();
    }

    public ServiceSign isOkElseThrow() {
        elseThrow();
        return this;
    }

    public DataRow getHeadOutElseThrow() {
        return elseThrow().head();
    }

    /** The session the export key is kept for (getExportKey). */
    public ServiceSign setSession(cn.cerc.db.core.ISession session) {
        this.handle = new cn.cerc.db.core.Handle(session);
        return this;
    }

    /** Key under which this call's dataIn is kept for the user, so an export page can run it again. */
    public String getExportKey() {
        return saveExportKey(handle, dataIn());
    }

    /** Keeps dataIn in the user's export buffer (SystemBuffer.User.ExportKey, field "data"); returns the key. */
    public static String saveExportKey(IHandle handle, DataSet dataIn) {
        String key = String.valueOf(System.nanoTime());
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", dataIn.json());
        }
        return key;
    }

    /** Prints the sign declarations of a service class, one per public service method. */
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        Set<String> methods = new TreeSet<>();
        for (Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()))
                methods.add(method.getName());
        }
        System.out.println("public static class " + name + " {");
        for (String method : methods)
            System.out.printf("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n", method, name,
                    method);
        System.out.println("}");
    }
}
