/*
 * Builds the root node of the field tree that a rule-condition editor offers, driven entirely by
 * the custom parameters of the view's show parameter. initTree reads several flags: pro-form
 * design, entity design, must-input condition, embedded in a container, report form. It also reads
 * the "context" metadata. From these it decides whether only bill-header fields are offered and
 * whether the tree comes from form metadata or entity metadata. It then configures an entity build
 * option and a form build option with excluded field types and the current entity, and passes them
 * to FormTreeBuilder.
 */
package kd.bos.designer.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class DefaultRuleTreeProcessor implements IRuleTreeProcessor {

	/**
	 * Keys of the confirm buttons and panels that are hidden when the editor is embedded in a
	 * container.
	 */
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
    private static final String IN_CONTAINER = "InContainer";
    private static final String TYPE = "_Type_";
    private static final String CONTEXT = "context";
    private static final String FORM_META = "formmeta";
    private static final Log log = LogFactory.getLog(DefaultRuleTreeProcessor.class);

	/**
	 * Flow: read parameters, derive isOnlyHeader and buildByForm, scope both build options to a
	 * current entity, then pick the builder.
	 */
	public TreeNode initTree(IFormView view) {
		Map<String, Object> params = view.getFormShowParameter().getCustomParams();
		Object triggerContainer = params.get("triggerContainer");
		String metaType = params.get("metaType") == null ? null
				: params.get("metaType").toString();
		TreeNode root = new TreeNode();
		boolean isProFormDesign = Boolean
				.parseBoolean((String) view.getFormShowParameter().getCustomParam("isproformdesign"));
		boolean isEntityDesign = Boolean
				.parseBoolean((String) view.getFormShowParameter().getCustomParam("isEntityDesign"));
        Object prop = params.get("propertyName");
		boolean isFromMustInputCondition = false;
        if (prop instanceof String && "MustInputCondition".equals((String) prop)) {
            isFromMustInputCondition = true;
		}
		String mustInputParentId = "";
		// Only the presence of the key counts; any non-null value marks the editor as embedded.
		boolean isInContainer = (String) params.get(IN_CONTAINER) != null;
		if (isInContainer) {
            view.setVisible(false, new String[]{BTN_OK, BTN_CANCEL,
                    "conditiondescript",
                    "flexpanelap11"});
		}

		List<Map<String, Object>> context = null;
		boolean isOnlyHeader = true;
		boolean buildByForm = false;
		PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
		EntityFieldTreeBuildOption entityOption = new EntityFieldTreeBuildOption();
		// Multilingual text fields and props and basedata property fields are excluded from both
		// trees in every case.
		entityOption.addInvalidClassTypes(new Class[] { MuliLangTextField.class });
		entityOption.addInvalidClassTypes(new Class[] { MuliLangTextProp.class });
		entityOption.addInvalidClassTypes(new Class[] { BasedataPropField.class });
		FormFieldTreeBuildOption formOption = new FormFieldTreeBuildOption();
		formOption.addInvalidClassTypes(new Class[] { MuliLangTextField.class });
		formOption.addInvalidClassTypes(new Class[] { MuliLangTextProp.class });
		formOption.addInvalidClassTypes(new Class[] { BasedataPropField.class });

		// Pro-form design also drops flat field controls from both trees.
		if (isProFormDesign) {
			formOption.addInvalidClassTypes(new Class[] { FlatFieldAp.class });
			entityOption.addInvalidClassTypes(new Class[] { FlatFieldAp.class });
		}
		// Must-input conditions also exclude flex fields and flex props.
		if (isFromMustInputCondition) {
			entityOption.addInvalidClassTypes(new Class[] { FlexField.class });
			entityOption.addInvalidClassTypes(new Class[] { FlexProp.class });
			formOption.addInvalidClassTypes(new Class[] { FlexField.class });
			formOption.addInvalidClassTypes(new Class[] { FlexProp.class });
		}
		ArrayList<String> currentItem = new ArrayList<>();
        // For form metadata, the context parameter is a list of lists whose element 2 describes
        // the edited control. The working context itself comes from the helper's entity metadata.
        if (FORM_META.equalsIgnoreCase(metaType)) {
            @SuppressWarnings("unchecked")
            List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) params.get(CONTEXT);
			context = propertyEditHelper.getEntityMeta(view);
			if (contextList.size() > 2 && contextList.get(2) != null) {
				String apType = (String) contextList.get(2).get(0).get(TYPE);
				// Example: "CardEntryRowAp" or "ReportListAp" open entry fields and build from the
				// form. "EntryAp" and "MobileBillFormAp" also match here, but the next check sets
				// buildByForm back to false, so they get the entity tree with entry fields.
				if (StringUtils.isNotBlank(apType) && (apType.contains("EntryAp") ||
                        apType.contains("Mobile") ||
                        apType.startsWith("CardRow") ||
                        apType.startsWith("CardEntryRow") ||
                        apType.contains("ReportListAp") ||
                        apType.contains("ListGridViewAp"))) {
					isOnlyHeader = false;
					buildByForm = true;
				}
				if (StringUtils.isNotBlank(apType) && (apType.contains("EntryAp") ||
                        apType.equals("MobileBillFormAp"))) {
					buildByForm = false;
				}
			} else {
				isOnlyHeader = false;
			}
		} else {
			// Embedded editors receive a flat entity metadata list as context and always allow
			// entry fields.
			if (isInContainer) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> contextEntitymeata = (List<Map<String, Object>>) params.get(CONTEXT);
				context = contextEntitymeata;
				isOnlyHeader = false;
			} else {
				// Otherwise element 0 is the entity metadata, and the first map of element 1
				// describes the edited item. An item whose type ends with "EntryEntity" opens
				// entry fields, except for must-input conditions.
				@SuppressWarnings("unchecked")
                List<List<Map<String, Object>>> contextEntitymeata = (List<List<Map<String, Object>>>) params.get(CONTEXT);
				context = contextEntitymeata.get(0);
				String entryType = (String) contextEntitymeata.get(1).get(0).get(TYPE);
				if (StringUtils.isNotBlank(entryType) && entryType.endsWith("EntryEntity")
						&& !isFromMustInputCondition) {
					isOnlyHeader = false;
				}
			}
			// Report forms force header-only fields, overriding every earlier decision.
			if (Boolean.TRUE.equals(params.get("isReportForm"))) {
				isOnlyHeader = true;
			}
			// For a must-input condition on a field, the field's ParentId is found in context. If
			// that parent's type ends with "EntryEntity", entry fields are opened. A bad cast or
			// missing element is only logged and leaves header-only in place.
			try {
				if (isFromMustInputCondition) {
                    @SuppressWarnings("unchecked")
					List<List<Map<String, Object>>> contextEntitymeata = (List<List<Map<String, Object>>>) params
							.get(CONTEXT);
                    String itemType = (String) contextEntitymeata.get(1).get(0).get(TYPE);
                    String currentId = (String) contextEntitymeata.get(1).get(0).get("Id");

					if (StringUtils.isNotBlank(itemType) && StringUtils.endsWith(itemType, "Field")) {
						String parentType = "";
						for (Map<String, Object> map : context) {
							if (StringUtils.equals((String) map.get("Id"), currentId)) {
								mustInputParentId = (String) map.get("ParentId");
								break;
							}
						}
						for (Map<String, Object> map : context) {
							if (StringUtils.equals((String) map.get("Id"), mustInputParentId)) {
                                parentType = (String) map.get(TYPE);
								if (StringUtils.isNotBlank(parentType) && StringUtils.endsWith(parentType, "EntryEntity")) {
									isOnlyHeader = false;
									break;
								}
							}
						}
					}
				}
            } catch (Exception e) {
                log.error("isFromMustInputCondition error occurred.", e);
            }
		}
        // Scoping to a current entity happens only when entry fields are allowed and a designer
        // view exists (or in pro-form design).
        if (!isOnlyHeader && (propertyEditHelper.getDesignFormView(view) != null || isProFormDesign)) {
			boolean includeParentEntity = true;
			String itemId = propertyEditHelper.getItemId(view);
			if (isFromMustInputCondition && currentItem.size() != 0) {
				itemId = currentItem.get(0);
			}
            // In form metadata the item id is a control id. An EntryAp is mapped to its entry
            // entity id, and card entry rows or card row panels exclude the parent entity.
            if (FORM_META.equalsIgnoreCase(metaType)) {
                Object form = propertyEditHelper.getFormMeta(view);
                if (form != null) {
                    @SuppressWarnings("unchecked")
                    FormMetadata formMeta = FormTreeBuilder.deserialzeFormMetadata((List<Map<String, Object>>) form);
					List<ControlAp<?>> aps = formMeta.getItems();
					for (ControlAp<?> ap : aps) {
						if (ap.getId().equals(itemId)) {
							if (ap instanceof EntryAp) {
								itemId = ((EntryAp) ap).getEntryId();
							} else if (ap instanceof CardEntryRowAp || ap instanceof CardRowPanelAp) {
                                includeParentEntity = false;
							}
							break;
						}
					}
				}
			}

			// A must-input field's parent id takes precedence over the item id found above.
			if (StringUtils.isNotBlank(mustInputParentId)) {
				itemId = mustInputParentId;
			}
			entityOption.setCurrentEntity(itemId);
			entityOption.setIncludeChildEntity(false);
			entityOption.setIncludeParentEntity(includeParentEntity);
			formOption.setCurrentEntityId(itemId);
			formOption.setIncludeChildEntity(false);
			formOption.setIncludeParentEntity(includeParentEntity);
			// Pro-form design takes the entity id, form item id and parent-entity flag straight
			// from custom parameters, replacing the values just set.
			if (isProFormDesign) {
				entityOption.setCurrentEntity((String) view.getFormShowParameter().getCustomParam("entityItemId"));
				entityOption.setIncludeParentEntity(
						Boolean.parseBoolean((String) view.getFormShowParameter().getCustomParam("includeParentEntity")));
				formOption.setCurrentEntityId((String) view.getFormShowParameter().getCustomParam("itemId"));
				formOption.setIncludeParentEntity(
						Boolean.parseBoolean((String) view.getFormShowParameter().getCustomParam("includeParentEntity")));
			}
		} else if (!isOnlyHeader && (propertyEditHelper.getDesignFormView(view) != null || isEntityDesign)) {
			boolean includeParentEntity = true;
			String itemId = (String) view.getFormShowParameter().getCustomParam("itemId");
			entityOption.setCurrentEntity(itemId);
			entityOption.setIncludeChildEntity(false);
			entityOption.setIncludeParentEntity(includeParentEntity);
			formOption.setCurrentEntityId(itemId);
			formOption.setIncludeChildEntity(false);
			formOption.setIncludeParentEntity(includeParentEntity);
		}
		// The header-only decision reaches both options in every branch.
		entityOption.setOnlyBillHead(isOnlyHeader);
		formOption.setOnlyBillHead(isOnlyHeader);

        if (FORM_META.equalsIgnoreCase(metaType)) {
            List<Map<String, Object>> formMetas = propertyEditHelper.getFormMeta(view);
            List<Map<String, Object>> entityMetas = propertyEditHelper.getEntityMeta(view);
			// Pro-form design reads both metadata lists from JSON strings in the custom parameters
			// instead of the helper.
			if (isProFormDesign) {
				String formStr = (String) view.getFormShowParameter().getCustomParam("proFormStr");
				String entityStr = (String) view.getFormShowParameter().getCustomParam("proEntityStr");
				formMetas = SerializationUtils.fromJsonStringToList(formStr, Map.class);
                entityMetas = SerializationUtils.fromJsonStringToList(entityStr, Map.class);
            }

			TreeNode otherNode = null;
            // The entity tree from context is used unless the control needs the form tree or no
            // entity metadata is available.
            if (!buildByForm && entityMetas != null) {
                otherNode = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
            } else {
                otherNode = FormTreeBuilder.buildFormFieldTree(formMetas, entityMetas, formOption);
			}

            // List or Card containers always start from the entity tree. Form-tree children are
            // appended only when otherNode really came from the form builder, so the entity tree
            // is not added twice.
            if (RuleTriggerContainer.List.toString().equals(triggerContainer)
                    || RuleTriggerContainer.Card.toString().equals(triggerContainer)) {
                root = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
				if (otherNode != null && otherNode.getChildren() != null && (buildByForm || entityMetas == null)) {
					if (root.getChildren() == null) {
						root.setChildren(otherNode.getChildren());
					} else {
						root.getChildren().addAll(otherNode.getChildren());
					}
				}
			} else {
				root = otherNode;
			}

		} else {
            // Entity-metadata path: a single tree built from context with the entity option.
            root = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
        }
		return root;
	}
	private boolean isFromHeadField(EntityMetadata entityMetadata,String item, ArrayList<String> currentItem) {
		Field field = entityMetadata.getFieldById(item);
		if (field != null) {
			return isFromHeadField(entityMetadata,field.getParentId(), currentItem);
		} else {
			EntryEntity entry = entityMetadata.getEntryById(item);
			currentItem.add(item);
			if (entry instanceof EntryEntity) {
				return false;
			}
		}
		return true;
	}
}
