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
import kd.bos.eas.client.EasRemoteClient;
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
            if ("eas".equals(request.getString("db"))) {
                JSONArray params = request.getJSONArray("params");
                return EasRemoteClient.sql(request.getString("sql"), params == null ? new Object[0] : params.toArray());
            }
            return sql(request.getString("sql"), request.getJSONArray("params"));
        }
        if (request.containsKey("api")) {
            return OpenApiGateway.call(request.getString("api"), request.get("body"));
        }
        if (request.containsKey("form")) {
            return Forms.open(request.getString("form"), request.getString("page"), request.getJSONObject("params"));
        }
        if (request.containsKey("page")) {
            return Forms.event(request.getString("page"), request);
        }
        if (request.containsKey("source")) {
            return source(request.getString("source"), request.getString("method"), request.getJSONArray("args"));
        }
        if (request.containsKey("recoverJobs")) {
            return recoverJobs(request.getString("recoverJobs"), request.getJSONArray("nodes"));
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

    /**
     * The job recovery of the store of the entity: jobs left executing by a node not among the
     * running nodes (the given ids, else this node) are reset; answers {"reset": [ids]}.
     */
    private static Object recoverJobs(String entityNumber, JSONArray nodes) {
        List<kd.bos.mservice.monitor.ServiceInfo> alive = new ArrayList<>();
        for (Object node : nodes == null ? java.util.Collections.singletonList(
                kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl.localNode()) : nodes) {
            alive.add(new kd.bos.mservice.monitor.ServiceInfo(String.valueOf(node)));
        }
        Object manager = kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl.getInstance().getEntityManagerByEntityNumber(entityNumber);
        if (!(manager instanceof kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl)) {
            throw new IllegalArgumentException("no job store: " + entityNumber);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("reset", ((kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl) manager).recoverJobs(alive));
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
        return call(service, serviceClass, name, methodName, args);
    }

    /**
     * Calls a method of a mobile task source's service, as the source's approval page does: the
     * module's session (registry key mobile.session, static setCurrentVid) is set to the source and
     * the service comes from the module's factory (mobile.services, static getService(veid)).
     */
    private static Object source(String veid, String methodName, JSONArray args) throws Exception {
        Class.forName(ModuleRegistry.get("mobile.session")).getMethod("setCurrentVid", String.class).invoke(null, veid);
        Object service = Class.forName(ModuleRegistry.get("mobile.services")).getMethod("getService", String.class).invoke(null, veid);
        if (service == null) {
            throw new IllegalArgumentException("no such source: " + veid);
        }
        return call(service, service.getClass(), veid, methodName, args);
    }

    private static Object call(Object service, Class<?> serviceClass, String name, String methodName, JSONArray args) throws Exception {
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
