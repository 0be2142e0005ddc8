// Stand-in for the platform's MQ consumer: what a module registers (consumer.<message type> in its
// registration file) to receive the messages published for a type.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
