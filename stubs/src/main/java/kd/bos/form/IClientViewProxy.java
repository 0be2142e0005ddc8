// Stand-in for the platform's client proxy of a view: control methods the page asks the client to
// run. The runtime's view records each call (controlMethods).
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String method, Object... args);
}
