// Stand-in for the platform's business message publisher over MQ: a message goes to the consumer
// that the module registers for its type (consumer.<type> in the registration file), which gets the
// message's data once the publishing command has ended (at once when no command runs). A message
// with no consumer is refused; a consumer's failure is logged.
package kd.bos.message.utils.personalSetting;

import java.util.UUID;

import kd.bos.boot.ModuleRegistry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

public class MessageBussinessPublishUtil {

    private static final Log log = LogFactory.getLog(MessageBussinessPublishUtil.class);

    public static void publishBizMessage(MessageBussinessInfo info) {
        String consumerClass = ModuleRegistry.get("consumer." + info.getType());
        if (consumerClass == null) {
            throw new IllegalStateException("no consumer for messages of type " + info.getType());
        }
        String messageId = UUID.randomUUID().toString();
        Runnable deliver = () -> {
            try {
                ((MessageConsumer) ModuleRegistry.create(consumerClass)).onMessage(info.getData(), messageId, false,
                        id -> log.info("message " + id + " acknowledged"));
            } catch (RuntimeException e) {
                log.error("message " + messageId + " of type " + info.getType() + " failed", e);
            }
        };
        CommandContext running = Context.getCommandContext();
        if (running == null) {
            deliver.run();
            return;
        }
        running.addCloseListener(new CommandContextCloseListener() {
            public void closing(CommandContext commandContext) {
            }

            public void closed(CommandContext commandContext) {
                deliver.run();
            }
        });
    }
}
