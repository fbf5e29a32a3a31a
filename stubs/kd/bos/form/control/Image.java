// Stand-in for the platform's image control: a user can upload files through it.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        view.record("setUrl", "key", key, "url", url);
    }
}
