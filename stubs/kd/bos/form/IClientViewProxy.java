// Stand-in for the platform's client proxy of a view: what is asked of the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void getClientLocalStorage(String key);
}
