// Stand-in for the platform's task-centre menu item.
package kd.bos.message.menuconfig;

public class MessageMenuConfigObject {

    private final String number;

    public MessageMenuConfigObject(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
