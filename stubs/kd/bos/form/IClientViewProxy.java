// Stand-in for the platform's client proxy of a view: what is sent to the client (recorded).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
