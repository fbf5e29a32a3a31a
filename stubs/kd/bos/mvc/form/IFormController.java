// Stand-in for the platform's form controller of a view.
package kd.bos.mvc.form;

public interface IFormController {
    void showDesigner(String formId);
}
