package kd.bos.designer.property.alias;

/**
 * The metadata the list card designer returns: designed metadata of the same shape as the mobile
 * bill designer's.
 */
public class BillListCdwConverter extends MobBillConverter {
}
