// Stand-in for the platform's client proxy: records what is sent to the client.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.record("invokeControlMethod", "key", key, "method", methodName, "args", Arrays.asList(args));
    }
}
