package kd.bos.designer.property.alias;

/**
 * The client rules of a form or list: rules of the same shape as the form rules.
 */
public class ClientRuleConverter extends RulesConverter {
}
