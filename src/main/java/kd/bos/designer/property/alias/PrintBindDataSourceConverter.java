package kd.bos.designer.property.alias;

/**
 * The entity a print template binds as its data source (the entity's id), shown as the base entity
 * ids are: "name(number)".
 */
public class PrintBindDataSourceConverter extends BaseEntityIdConverter {
}
