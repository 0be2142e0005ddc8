// Part of the host stand-in: reads the registrations that the module ships in
// bos-wf-task-registry.properties (services, entity managers, listeners, consumers, controllers)
// and creates the classes they name.
package kd.bos.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ModuleRegistry {

    public static final String FILE = "bos-wf-task-registry.properties";

    private static Properties properties;

    public static synchronized Properties properties() {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = ModuleRegistry.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in != null) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    public static String get(String key) {
        return properties().getProperty(key);
    }

    /** The entries whose key starts with the prefix, keyed by the rest of the key. */
    public static Map<String, String> byPrefix(String prefix) {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String key : properties().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                entries.put(key.substring(prefix.length()), properties().getProperty(key));
            }
        }
        return entries;
    }

    /** Creates the class with the constructor that takes the given arguments, else the no-arg one. */
    public static Object create(String className, Object... args) {
        try {
            Class<?> clazz = Class.forName(className.trim());
            for (Constructor<?> ctor : clazz.getConstructors()) {
                if (ctor.getParameterCount() == args.length) {
                    return ctor.newInstance(args);
                }
            }
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
