// Stand-in for the platform's service monitor node descriptor: a running node of the cluster.
package kd.bos.mservice.monitor;

public class ServiceInfo {

    private final String id;

    public ServiceInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
