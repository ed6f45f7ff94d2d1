// Stand-in for the framework's local service call: runs "<Service>.<method>" (the Spring bean named after
// the service class) for a handle. Method shapes, as the services are written:
//   CustomService:  public boolean method()            (dataIn / dataOut / message of the bean)
//   any service:    public DataSet|boolean method(IHandle, DataRow headIn)
//                   public DataSet|boolean method(IHandle, DataSet dataIn)
// "<Service>" alone calls its method "execute". @DataValidate on the method checks head fields first.
// @ServiceCache on the method or class keeps successful results in Redis (see call).
// Errors do not escape: they come back as a failed DataSet carrying the message.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.Redis;

public final class ServiceCaller {
    private static final Logger log = LoggerFactory.getLogger(ServiceCaller.class);

    private ServiceCaller() {
    }

    /** The service bean of a service id ("SvrX.method" or "SvrX"), with the session of handle. */
    public static Object getService(IHandle handle, String id) {
        String beanId = id.contains(".") ? id.substring(0, id.indexOf('.')) : id;
        return Application.getBean(handle, beanId);
    }

    /** The public method a service id names, or null. */
    public static Method getMethod(Object bean, String id) {
        String name = id.contains(".") ? id.substring(id.indexOf('.') + 1) : "execute";
        Method found = null;
        for (Method method : bean.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getDeclaringClass() == Object.class)
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 0 && bean instanceof CustomService)
                return method;
            // the bean's own method before an interface's default one (IService.execute)
            if (types.length == 2 && types[0] == IHandle.class
                    && (types[1] == DataRow.class || types[1] == DataSet.class)
                    && (found == null || found.isDefault()))
                found = method;
        }
        return found;
    }

    public static DataSet call(IHandle handle, String id, DataSet dataIn) {
        try {
            Object bean;
            try {
                bean = getService(handle, id);
            } catch (NoSuchBeanDefinitionException e) {
                return new DataSet().setError().setMessage(String.format("找不到服务 %s", id));
            }
            Method method = getMethod(bean, id);
            if (method == null)
                return new DataSet().setError().setMessage(String.format("找不到服务 %s", id));
            String invalid = validate(method, dataIn.head());
            if (invalid != null)
                return new DataSet().setError().setMessage(invalid);
            ServiceCache cache = method.isAnnotationPresent(ServiceCache.class)
                    ? method.getAnnotation(ServiceCache.class)
                    : bean.getClass().getAnnotation(ServiceCache.class);
            if (cache == null || cache.expire() <= 0)
                return invoke(handle, bean, method, dataIn);
            // @ServiceCache: a successful result is kept in Redis for expire seconds, per corp (level
            // corp) or per corp and user (level user), and per dataIn
            String key = String.join(":", "service-cache", id, handle.getCorpNo(),
                    cache.level() == ServiceCacheLevel.user ? handle.getUserCode() : "", dataIn.json());
            String cached = Redis.getValue(key);
            if (cached != null)
                return new DataSet().setJson(cached);
            DataSet dataOut = invoke(handle, bean, method, dataIn);
            if (dataOut.isOk())
                Redis.setValue(key, dataOut.json(), cache.expire());
            return dataOut;
        } catch (InvocationTargetException e) {
            return failed(id, e.getCause());
        } catch (Exception e) {
            return failed(id, e);
        }
    }

    private static DataSet invoke(IHandle handle, Object bean, Method method, DataSet dataIn)
            throws ReflectiveOperationException {
        if (method.getParameterCount() == 0) {
            CustomService service = (CustomService) bean;
            service.setDataIn(dataIn);
            boolean result = Boolean.TRUE.equals(method.invoke(service));
            DataSet dataOut = service.dataOut();
            dataOut.setState(result ? Math.max(dataOut.state(), 1) : 0);
            if (!"".equals(service.message()))
                dataOut.setMessage(service.message());
            return dataOut;
        }
        if (bean instanceof CustomService service)
            service.setDataIn(dataIn);
        Object arg = method.getParameterTypes()[1] == DataRow.class ? dataIn.head() : dataIn;
        Object result = method.invoke(bean, handle, arg);
        if (result instanceof DataSet dataOut)
            return dataOut;
        if (result instanceof Boolean ok) {
            DataSet dataOut = new DataSet();
            return ok ? dataOut.setOk() : dataOut.setError();
        }
        return new DataSet().setOk();
    }

    private static String validate(Method method, DataRow headIn) {
        for (DataValidate item : method.getAnnotationsByType(DataValidate.class)) {
            if (!headIn.hasValue(item.value()))
                return String.format(item.message(), "".equals(item.name()) ? item.value() : item.name());
        }
        return null;
    }

    private static DataSet failed(String id, Throwable error) {
        if (error instanceof DataException)
            log.debug("service {}: {}", id, error.getMessage());
        else
            log.warn("service {} failed", id, error);
        String message = error.getMessage();
        return new DataSet().setError().setMessage(message == null ? error.getClass().getName() : message);
    }
}
