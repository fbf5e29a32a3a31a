// Stand-in for the platform's filter builder parameter: the entity type, the condition and whether input is checked.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterBuilderParameter {
    final MainEntityType type;
    final FilterCondition condition;
    boolean checkInput;
    boolean needParseBaseDataIds;

    public FilterBuilderParameter(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public FilterBuilderParameter setCheckInput(boolean checkInput) {
        this.checkInput = checkInput;
        return this;
    }

    public FilterBuilderParameter setNeedParseBaseDataIds(boolean needParseBaseDataIds) {
        this.needParseBaseDataIds = needParseBaseDataIds;
        return this;
    }
}
