package kd.bos.designer.property.alias;

/**
 * The operations of a card's operation bar: operation items of the same shape as the long press
 * operations.
 */
public class CardOperationBarConverter extends LongPressOperationConverter {
}
