// The host's part, as a stand-in: boots the stand-in platform (Host.boot) and answers one JSON
// request per line, read from standard input or from the file named as the first argument, with
// one JSON reply per line. Lines starting with '#' and blank lines are skipped. The requests are
// listed in the README.
package kd.bos.boot;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.openapi.gateway.OpenApiGateway;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class Main {

    public static void main(String[] args) throws IOException {
        Host.boot();
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println(toJson(answer(line)));
                System.out.flush();
            }
        }
    }

    public static String toJson(Object reply) {
        return JSON.toJSONString(reply, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Answers one request line; a failure is answered as {"error": message}. */
    public static Object answer(String line) {
        try {
            return handle(JSON.parseObject(line));
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause instanceof InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            JSONObject error = new JSONObject();
            error.put("error", cause.getMessage() == null ? cause.toString() : cause.getMessage());
            return error;
        }
    }

    public static Object handle(JSONObject request) throws Exception {
        RequestContext context = new RequestContext();
        if (request.containsKey("user")) {
            context.setCurrUserId(request.getLongValue("user"));
            List<DynamicObject> users = DB.query("select fname from t_bos_user where fid = ?", context.getCurrUserId());
            context.setUserName(users.isEmpty() ? null : users.get(0).getString("fname"));
        }
        RequestContext.set(context);
        if (request.containsKey("sql")) {
            return sql(request.getString("sql"), request.getJSONArray("params"));
        }
        if (request.containsKey("api")) {
            return OpenApiGateway.call(request.getString("api"), request.get("body"));
        }
        if (request.containsKey("service")) {
            return service(request.getString("service"), request.getString("method"), request.getJSONArray("args"));
        }
        throw new IllegalArgumentException("unknown request: " + request.keySet());
    }

    private static Object sql(String sql, JSONArray params) {
        Object[] values = params == null ? new Object[0] : params.toArray();
        JSONObject reply = new JSONObject(true);
        if (sql.trim().toLowerCase().startsWith("select")) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : DB.query(sql, values)) {
                rows.add(row.getValues());
            }
            reply.put("rows", rows);
        } else {
            reply.put("count", DB.update(sql, values));
        }
        return reply;
    }

    /** Calls a method of a registered service, found by the interface's simple name. */
    private static Object service(String name, String methodName, JSONArray args) throws Exception {
        String iface = null;
        for (String key : ModuleRegistry.byPrefix("service.").keySet()) {
            if (key.equals(name) || key.endsWith("." + name)) {
                iface = key;
            }
        }
        if (iface == null) {
            throw new IllegalArgumentException("no such service: " + name);
        }
        Class<?> serviceClass = Class.forName(iface);
        Object service = ServiceFactory.getService(WorkflowService.class).getService(serviceClass);
        int count = args == null ? 0 : args.size();
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = Host.bind(args.get(i), types[i]);
                }
                JSONObject reply = new JSONObject(true);
                reply.put("result", method.invoke(service, values));
                return reply;
            }
        }
        throw new IllegalArgumentException("no such method: " + name + "." + methodName + " with " + count + " arguments");
    }
}
