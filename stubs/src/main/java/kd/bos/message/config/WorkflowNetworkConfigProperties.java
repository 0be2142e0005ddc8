// Stand-in for the platform's network settings of the workflow messages: the mobile photo URL
// prefix and the EAS approval page URL, from system properties, by default on this machine.
package kd.bos.message.config;

public class WorkflowNetworkConfigProperties {

    public static String getMcloudPhotoUrl() {
        return System.getProperty("mcloud.photo.url", "http://localhost/mcloud/photo?openid=");
    }

    public static String getEasDetailUrl() {
        return System.getProperty("eas.detail.url", "http://localhost/easweb/");
    }
}
