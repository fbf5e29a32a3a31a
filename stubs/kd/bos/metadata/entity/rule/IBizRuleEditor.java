// Stand-in for the platform's interface of a rule editor embedded in a rule container: its configuration and checks.
package kd.bos.metadata.entity.rule;

import kd.bos.metadata.exception.CheckResultInfo;

public interface IBizRuleEditor {
    String getOutConfig();

    default boolean checkConfig() {
        return true;
    }

    default CheckResultInfo checkConfigAndReturn() {
        return null;
    }
}
