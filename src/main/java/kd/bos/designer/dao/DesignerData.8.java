package kd.bos.designer.dao;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

@SdkPublic
public class DesignerData {
	
	private static final Log log = LogFactory.getLog(DesignerData.class);
	
	private static String checkNumber;
	
	/**
	 * True for plain fields only. Range, radio, basedata-property and multi-basedata fields are
	 * excluded.
	 */
	private boolean judgeEntityItemType(EntityItem<?> entity) {
		return entity instanceof Field && !(entity instanceof DateRangeField) && !(entity instanceof TimeRangeField)
				&& !(entity instanceof RadioField) && !(entity instanceof BasedataPropField)
				&& !(entity instanceof MulBasedataField);
	}

	private void checkItemClassType(EntityMetadata entityMetadata) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof ItemClassTypeField) {
				ItemClassTypeField itemClassTypeField = (ItemClassTypeField) entity;
				// Every item-class field must list at least one basedata type.
				if (itemClassTypeField.getItemTypes().isEmpty()) {
					addBuildError(2, "BaseEntityId",
							String.format(
									ResManager.loadKDString("%s没有关联任何基础资料。",
											"DesignerData_133", "bos-designer-plugin", new Object[0]),
									itemClassTypeField.getName()),
							entityMetadata);
				}
			}
		}
	}

	private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {
		if (field.getAsstTypeId() == null) {
			addBuildError(2, "asstTypeId",
					String.format(ResManager.loadKDString("“%s”关联的“辅助资料类型”不能为空。", "AssistantField_0",
							"bos-metadata", new Object[0]),
							field.getName()),
					entityMetadata);
		}
	}

	private void checkGroupField(EntityMetadata entityMetadata) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		boolean isTemplate = false;
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof MainEntity) {
				// Relies on the MainEntity coming before its group fields in the item list. A
				// group field seen earlier is checked as if the form were not a template.
				isTemplate = ((MainEntity) entity).isTemplate();
			} else if (entity instanceof GroupField) {
				GroupField groupField = (GroupField) entity;
				// Only groups linked to bos_group need a group table name, and templates are
				// exempt.
				if ("bos_group".equalsIgnoreCase(MetadataDao.getEntityNumberById(groupField.getBaseEntityId()))) {
					if (isTemplate || !StringUtils.isBlank(groupField.getGroupTableName())) {
						continue;
					}
					addBuildError(2, "GroupTableName", String.format(ResManager.loadKDString(
							"实体%1$s的字段：“%2$s”关联的“基础资料类型”不能为空。", "DesignerData_119", "bos-designer-plugin", new Object[0]),
									entityMetadata.getName().toString(),
									groupField.getName().getDefaultItem()),
							entityMetadata);
				}
			}
		}
	}

	private void checkForm(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		List<String> emptyEntryTables = new ArrayList<>();
		boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, true, modelType);
		// Case-insensitive, so "T_A" and "t_a" count as the same table. Maps each table name to
		// the display name of the first item that claimed it, for the clash message.
		Map<String, String> allTables = new CaseInsensitiveMap<>();
		Set<String> entryTables = new HashSet<>(10);
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof BillEntity) {
				String number = getEntityNumberById(entity.getId());
				String pkFieldName = ((BillEntity) entity).getPkFieldName();
				String tableName = ((BillEntity) entity).getTableName();
				String key = entity.getKey();
				// A renamed key is rejected if another form already uses it. An unchanged key
				// equals the stored number and is allowed.
				if (key != null && !key.equals(number) && checkNumber(key)) {
					addBuildError(2, "Key",
							ResManager.loadKDString("表单标识已存在。", "DesignerData_4", "bos-designer-plugin", new Object[0]),
							entityMetadata);
				}

				if ("BaseFormModel".equals(modelType)) {
					BaseEntity baseEntity = (BaseEntity) entity;

					if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
						addBuildError(1, "NameFieldId", ResManager
								.loadKDString("基础资料名称字段不能为空。", "DesignerData_17", "bos-designer-plugin", new Object[0]),
								entityMetadata);
					}
					if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
						addBuildError(2, "numberFieldId", ResManager
								.loadKDString("基础资料编码字段不能为空。", "DesignerData_18", "bos-designer-plugin", new Object[0]),
								entityMetadata);
					}
				}
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
				checkFormResult(pkFieldName, tableName, key, true, entityMetadata);
			} else if (entity instanceof SubEntryEntity) {
				if (entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId()) == null) {
					addBuildError(2,
							entity.getName() == null ? "" : entity.getName().getLocaleValue(), ResManager.loadKDString(
									"子单据体的父单据体不能为空。", "DesignerData_19", "bos-designer-plugin", new Object[0]),
							entityMetadata);
				}

				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
			} else if (entity instanceof EntryEntity) {
				String entryPkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
				// Entries have no key of their own, so a fixed placeholder is passed with the flag
				// false to mark an entry rather than the main entity.
				String entrykey = "entrykey";
				checkFormResult(entryPkFieldName, entrytableName, entrykey, false, entityMetadata);
			} else if (entity instanceof IAttachmentCountField) {
				if (StringUtils.isBlank(((IAttachmentCountField) entity).getFieldName())) {
					addBuildError(2, entity.getName().getLocaleValue(),
							ResManager.loadKDString("附件数字段名不能为空。", "DesignerData_20", "bos-designer-plugin",
									new Object[0]),
							entityMetadata);
				}
			} else if (entity instanceof IAttachmentField && ("BillFormModel".equals(entityMetadata.getModelType())
					|| "BaseFormModel".equals(entityMetadata.getModelType()))) {
				String tableName = ((IAttachmentField) entity).getTableName();
				if (StringUtils.isBlank(tableName)) {
					addBuildError(1, "TableName",
							String.format(
									ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin",
											new Object[0]),
									entity.getName().getLocaleValue()),
							entityMetadata);
				}
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
			} else if (entity instanceof DecimalField) {
				checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
				checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof TextField) {
				checkTextDefValueLengthAndMaxMin((TextField) entity, entityMetadata);
				checkFieldLenthChange((Field) (TextField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof ComboField) {
				checkFieldLenthChange((Field) (ComboField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof DateTimeField) {
				checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
			} else if (entity instanceof BasedataField) {
				checkPermissionDimension((BasedataField) entity, entityMetadata);
				if (entity instanceof AssistantField) {
					checkAssistantField((AssistantField) entity, entityMetadata);
				}
			} else if (entity instanceof MulBasedataField) {
				MulBasedataField mulBasedataField = (MulBasedataField) entity;
				boolean isNeedCheckTableName = true;
				if (mulBasedataField instanceof IAttachmentField) {
					continue;
				}

				// Parameter and report forms keep no table for multi-value basedata, so the name
				// may be blank.
				if ("ParameterFormModel_application".equals(modelType)
						|| "ParameterFormModel_public".equals(modelType) || "ReportFormModel".equalsIgnoreCase(modelType)) {
					isNeedCheckTableName = false;
				}
				if (isNeedCheckTableName && StringUtils.isBlank(mulBasedataField.getTableName())) {
					addBuildError(1, "TableName",
							String.format(
									ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin",
											new Object[0]),
									mulBasedataField.getName().getLocaleValue()),
							entityMetadata);
				}
			}
		}
		// All entries lacking a table are reported in one message, joined with "、".
		if (!emptyEntryTables.isEmpty()) {
			addBuildError(1, null,
					String.format(ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin", new Object[0]),
							String.join("、", emptyEntryTables)),
					entityMetadata);
		}
		// Only entry tables are checked against other forms' main tables. The query excludes this
		// form's own id and stops at the first match, since one clash is enough to warn.
		if (!entryTables.isEmpty()) {
			try {
				SqlBuilder sqlbuilder = new SqlBuilder();
				sqlbuilder
						.append("select top 1 fid from t_meta_mainentityinfo where fid != ?",
								new Object[] { new SqlParameter(":fid", 12, entityMetadata.getId()) })
						.append(" and ", new Object[0]).appendIn("ftablename",
								entryTables.toArray(new String[entryTables.size()]));
				boolean exist = (Boolean) DB.query(DBRoute.meta, sqlbuilder, rs -> {
					if (rs.next()) {
						return Boolean.TRUE;
					}
					return Boolean.FALSE;
				});
				if (exist) {
					addBuildError(1, "TableName",
							ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突。", "DesignerData_88",
									"bos-designer-plugin", new Object[0]),
							entityMetadata);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
		FieldDefValue defValueDesign = field.buildDesignDefValue();
		Date minDate = field.getDesignMinDate();
		Date maxDate = field.getDesignMaxDate();

		// Nothing to check without a default or without at least one bound.
		if (defValueDesign == null || (minDate == null && maxDate == null)) {
			return;
		}

		DefaultValueCalculator calculator = new DefaultValueCalculator();
		// The default is evaluated with no model or row context, so only context-free defaults are
		// checked.
		Object def = (Date) calculator.getValue2(null, null, null, defValueDesign);
		if (def == null) {
			return;
		}
		Date defDate = (Date) ConvertUtils.convert(def, Date.class);
		// A missing bound counts as satisfied; both bounds are inclusive.
		boolean left = minDate == null ? true : defDate.getTime() >= minDate.getTime();
		boolean right = maxDate == null ? true : defDate.getTime() <= maxDate.getTime();
		if (!left || !right) {
			addBuildError(2, field.getName().toString(), MessageFormat.format(
					ResManager.loadKDString("“{0}”字段：字段的“缺省值”超出“可选范围”。", "DesignerData_74",
							"bos-designer-plugin", new Object[0]),
					field.getName().toString()), meta);
		}
	}

	private void checkRepeatTable(Map<String, String> tables, String tableName, EntityItem<?> entity,
			EntityMetadata entityMetadata) {
		// Blank names are skipped so that several items with no table yet do not report each other
		// as duplicates; they are reported elsewhere as missing.
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		// The first owner keeps the name; every later item with the same table is reported against
		// that first owner.
		if (tables.containsKey(tableName)) {
			addBuildError(2, "Table", String.format(
					ResManager.loadKDString("%1$s和%2$s表名不能相同。", "DesignerData_128", "bos-designer-plugin", new Object[0]),
					tables.get(tableName), entity.getName() == null ? "" : entity.getName().getLocaleValue()),
					entityMetadata);
		} else {
			tables.put(tableName, entity.getName() == null ? "" : entity.getName().getLocaleValue());
		}
	}

	private void checkPermissionDimension(BasedataField basedataField, EntityMetadata entityMetadata) {
		// Org fields and forms without a permission dimension are not checked.
		if (entityMetadata.getRootEntity().getPermissionDimension() == null || basedataField instanceof OrgField) {
			return;
		}
		String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
		String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
		// Only the field whose key is named as the data-dimension field is checked, and its
		// basedata must be the dimension's basedata.
		if (fieldData != null && fieldName != null && basedataField.getBaseEntityId() != null
				&& StringUtils.equals(basedataField.getKey(), fieldName)
				&& !StringUtils.equals(basedataField.getBaseEntityId(), fieldData)) {
			addBuildError(2, fieldName, String.format(ResManager.loadKDString(
					"%s与权限控制中的权限控制主字段关联不符。", "DesignerData_25", "bos-designer-plugin", new Object[0]), fieldName),
					entityMetadata);
		}
	}

	private void checkTextDefValueLengthAndMaxMin(TextField entity, EntityMetadata entityMetadata) {
		String defVal = entity.getDefValue();
		int minLen = entity.getMinLength();
		int maxLen = entity.getMaxLength();
		// An empty default skips the length check. Length counts Java chars, not bytes.
		if (defVal != null && !"".equals(defVal)) {
			int len = defVal.length();
			if (minLen > len || len > maxLen) {
				addBuildError(2, entity.getName().getLocaleValue(),
						String.format(
								ResManager.loadKDString("%1$s%2$s缺省值长度必须大于最小长度小于最大长度。", "DesignerData_26",
										"bos-designer-plugin", new Object[0]),
								entity.getName(), entity.getKey()),
						entityMetadata);
			}
		}
		// Reported even when there is no default, since it is an error in the field settings
		// alone.
		if (minLen > maxLen) {
			addBuildError(2, "FieldName", String.format(
					ResManager.loadKDString("%s字段的“最大长度”小于“最小长度”。", "DesignerData_121", "bos-designer-plugin", new Object[0]),
					entity.getName().getLocaleValue()), entityMetadata);
		}
	}

	private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
		BigDecimal defVal = decimalfield.getDefValue();
		// A missing default skips every check in this method, including the range-order check.
		if (StringUtils.isBlank(defVal)) {
			return;
		}

		int precision = decimalfield.getPrecision();
		int scale = decimalfield.getScale();

		// Amount fields take precision and scale from their precision type, not from the plain
		// settings.
		if (decimalfield instanceof AmountField) {
			precision = ((AmountField) decimalfield).getPrecisionByPrecisionType();
			scale = ((AmountField) decimalfield).getScaleByPrecisionType();
		}

		// Compares integer digits only: precision minus scale. For example, 12345.67 has precision
		// 7 and scale 2, so 5 integer digits, and fits a field of (10,2), which allows 8. Extra
		// fraction digits are not rejected here.
		if (defVal.precision() - defVal.scale() > precision - scale) {
			addBuildError(2, decimalfield.getName().getLocaleValue(),
					MessageFormat.format(
							ResManager.loadKDString("“{0}”{1}：缺省值超出精度范围（{2},{3}）。", "DesignerData_82",
									"bos-designer-plugin", new Object[0]),
							decimalfield.getName().getLocaleValue(), decimalfield.getKey(), precision, scale),
					entityMetadata);
			// Range bounds are not compared once the value already overflows the precision.
			return;
		}

		String min = decimalfield.getMinDataScope();
		String max = decimalfield.getMaxDataScope();
		// "(" and ")" make that bound exclusive; any other mark makes it inclusive. For example,
		// min "0" with "(" rejects a default of 0.
		boolean isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
		boolean isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());

		boolean isBlankMin = StringUtils.isBlank(min);
		boolean isBlankMax = StringUtils.isBlank(max);

		if (isBlankMin && isBlankMax) {
			if (decimalfield instanceof IntegerField
					&& defVal.precision() - defVal.scale() > decimalfield.getPrecision() - decimalfield.getScale()) {
				addBuildError(2, decimalfield.getName().getLocaleValue(),
						String.format(ResManager.loadKDString("“%s”字段的“缺省值”超出数值范围。请检查并修改。", "DesignerData_60",
								"bos-designer-plugin", new Object[0]), decimalfield.getName().getLocaleValue()),
						entityMetadata);
			}
			return;
		}

		boolean validScope = true;
		if (!isBlankMin) {
			// Bound texts must parse as numbers, or the BigDecimal constructor throws
			// NumberFormatException.
			BigDecimal minVal = new BigDecimal(min);
			// If the minimum fails validScope, the maximum check below is skipped too.
			if (validScope = validScope(decimalfield, minVal, entityMetadata)) {
				// When min exceeds max, only that is reported; the default is not then compared
				// with the minimum.
				if (!isBlankMax && minVal.compareTo(new BigDecimal(max)) > 0) {
					addBuildError(2, decimalfield.getName().getLocaleValue(), ResManager
							.loadKDString("“数值范围”的最小值应小于最大值。", "DesignerData_27", "bos-designer-plugin", new Object[0]),
							entityMetadata);
				} else if (isMinExclude ? defVal.compareTo(minVal) <= 0 : defVal.compareTo(minVal) < 0) {
					addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(
							ResManager.loadKDString("“%s”的“缺省值”小于“数值范围”的最小值。", "DesignerData_28",
									"bos-designer-plugin", new Object[0]),
							decimalfield.getName()), entityMetadata);
				}
			}
		}

		if (!isBlankMax) {
			BigDecimal maxVal = new BigDecimal(max);
			if (validScope && validScope(decimalfield, maxVal, entityMetadata)
					&& (isMaxExclude ? defVal.compareTo(maxVal) >= 0 : defVal.compareTo(maxVal) > 0)) {
				addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(
						ResManager.loadKDString("“%s”的“缺省值”大于“数值范围”的最大值。", "DesignerData_29",
								"bos-designer-plugin", new Object[0]),
						decimalfield.getName()), entityMetadata);
			}
		}
	}

}
