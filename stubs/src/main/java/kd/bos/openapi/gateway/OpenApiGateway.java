// Stand-in for the platform's OpenAPI gateway: routes "<app>/<name>" to the @ApiController(<app>)
// class that the module registers (openapi.<app>=<class>) and its @ApiPostMapping(<name>) method,
// binds the JSON body to the method's parameter with fastjson and answers the method's result.
package kd.bos.openapi.gateway;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.boot.ModuleRegistry;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public class OpenApiGateway {

    private static final Map<String, Object> CONTROLLERS = new ConcurrentHashMap<>();

    public static Object call(String path, Object body) {
        String[] parts = path.replaceAll("^/+", "").split("/", 2);
        if (parts.length < 2) {
            throw new IllegalArgumentException("no such api: " + path);
        }
        Object controller = CONTROLLERS.computeIfAbsent(parts[0], app -> {
            String className = ModuleRegistry.get("openapi." + app);
            if (className == null) {
                throw new IllegalArgumentException("no controller for " + app);
            }
            Object created = ModuleRegistry.create(className);
            ApiController annotation = created.getClass().getAnnotation(ApiController.class);
            if (annotation == null || !app.equals(annotation.value())) {
                throw new IllegalArgumentException(className + " is not the @ApiController of " + app);
            }
            return created;
        });
        for (Method method : controller.getClass().getMethods()) {
            ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
            if (mapping != null && mapping.value().equals(parts[1])) {
                Object arg = body == null ? null : JSON.parseObject(JSON.toJSONString(body), method.getGenericParameterTypes()[0]);
                try {
                    return method.invoke(controller, arg);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no such api: " + path);
    }
}
