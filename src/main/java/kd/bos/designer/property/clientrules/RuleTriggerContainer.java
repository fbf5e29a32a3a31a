package kd.bos.designer.property.clientrules;

/**
 * Where a client rule is triggered: in a list, in a card, or in a bill list. Condition editors compare
 * their "triggerContainer" parameter with these names.
 */
public enum RuleTriggerContainer {
    /**
     * Editors match these by name, so renaming a constant breaks their comparison.
     */
    List, Card, BillList
}
