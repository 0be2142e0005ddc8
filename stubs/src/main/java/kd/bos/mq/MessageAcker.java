// Stand-in for the platform's MQ acknowledger: a consumer acknowledges a message it has handled.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
