// Stand-in for the platform's interface of a business rule's settings page plug-in: checks and gives its parameter.
package kd.bos.metadata.entity.operation;

public interface IOpBizRuleParameterEdit {
    boolean checkParameter();

    String getParameter();
}
