package kd.bos.designer.property.alias;

/**
 * An entity type id (an entity's id) shown as the base entity ids are: "name(number)".
 */
public class EntityTypeIdConverter extends BaseEntityIdConverter {
}
