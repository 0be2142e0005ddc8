// Stand-in for the workflow engine's external-interface runner: an implementation is described as
// {"type":"class","value":<class name>}; the class is created (no-arg) and its public
// executeTaskOperation with as many parameters as arguments is run in the current command.
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ExternalInterfaceUtil {

    public static boolean isValidValue(String value) {
        if (value == null || !value.trim().startsWith("{")) {
            return false;
        }
        JSONObject json = JSON.parseObject(value);
        return json.containsKey("type") && json.containsKey("value");
    }

    public static Object executeExtItf(ExtItfCallerType callerType, String implementation, Object[] args) {
        Object[] values = args == null ? new Object[0] : args;
        String className = JSON.parseObject(implementation).getString("value");
        try {
            Object target = Class.forName(className).getConstructor().newInstance();
            for (Method method : target.getClass().getMethods()) {
                if ("executeTaskOperation".equals(method.getName()) && method.getParameterCount() == values.length) {
                    return method.invoke(target, values);
                }
            }
            throw new IllegalStateException(className + " has no executeTaskOperation for " + values.length + " arguments");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run " + className + " for " + callerType + ": " + e, e);
        }
    }
}
