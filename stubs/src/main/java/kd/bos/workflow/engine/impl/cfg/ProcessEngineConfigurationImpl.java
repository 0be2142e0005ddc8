// Stand-in for the workflow engine's configuration: one instance per host, handed to the
// module's services.
package kd.bos.workflow.engine.impl.cfg;

public class ProcessEngineConfigurationImpl {

    private static ProcessEngineConfigurationImpl instance;

    public static synchronized ProcessEngineConfigurationImpl getInstance() {
        if (instance == null) {
            instance = new ProcessEngineConfigurationImpl();
        }
        return instance;
    }
}
