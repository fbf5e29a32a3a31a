/*
 * Drives a designer sub-page that builds a mobile bill layout from a PC bill's form and entity
 * metadata. loadData takes the PC entity items and optional saved mobile form metadata, and
 * createMobFormMetadata rebuilds both through the MobileBillFormModel template. Along the way it
 * strips entity kinds the mobile form cannot show, copies Inherit flags for form plugins and
 * operation validations back from the source maps, and opens the result in the designer. The id
 * and key stored by loadData are used later by the preview button. Pressing OK packs the
 * designer's form metadata with the caller's itemId, metaType and propertyName and returns it to
 * the parent view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.FormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.isv.ISVService;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Serves as a property sub-designer and as an add-control listener; id and key are only filled
 * once loadData has run with a list context.
 */
public class MobBillDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer, AfterAddControlListener {
   private static final String MOB_BILL_DESIGNER = "subformdesigner";
   private static final String ITEMS = "Items";
   /**
    * Form id taken from the first item of the first context list in loadData; stays null until
    * then.
    */
   private String id;
   /**
    * Mobile form key, built in loadData as the PC key plus "_mob", so a key "order" gives
    * "order_mob"; preview relies on it.
    */
   private String key;

   /**
    * Hooks this plugin onto the control named formdesigner, so controls added there are passed to
    * afterAddControl.
    */
   public void registerListener(EventObject e) {
      FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
      designer.addAfterAddControlListener(this);
   }

   protected String getDesignerKey() {
      return "subformdesigner";
   }

   /**
    * Expects context to be a list: element 0 is a list whose first entry is the PC form item with
    * Id and Key, and element 1 is the PC entity items list. Any other context yields an empty map
    * and opens nothing. When value is a map it is saved mobile form metadata to edit; otherwise a
    * new form is built.
    */
   public Map<String, Object> loadData(FormDesigner designer, Object context, String propertName, Object value, String lang) {
      Map tMap;
      if (context instanceof List) {
         Map<String, Object> entityMeta = new HashMap();
         // Wraps the PC entity items as a minimal serialized EntityMetadata map, so the template
         // can deserialize it.
         entityMeta.put("Items", ((List)context).get(1));
         entityMeta.put("_Type_", "EntityMetadata");
         Map<String, Object> formmeta = null;
         if (value instanceof Map) {
            formmeta = (Map)value;
         }

         Map<String, Object> item = (Map)((List)((List)context).get(0)).get(0);
         this.id = (String)((Map)item).get("Id");
         this.key = ((Map)item).get("Key") + "_mob";
         designer.resetSideBar(new String[]{"entitytree", "outline", "toolbox"});
         tMap = this.createMobFormMetadata(this.id, this.key, formmeta, (Map)entityMeta, lang);
         designer.open("MobileBillFormModel", tMap);
         // localeItemProps is removed before the map is returned, so it is sent only as
         // multilingual properties and not as loaded data. The removed value is null when no
         // cached locale items were found.
         designer.sendMulLangProperty((Map)tMap.remove("localeItemProps"));
      } else {
         tMap = new HashMap();
      }

      return tMap;
   }

   /**
    * Builds the designer payload: entity tree, serialized entity and form metadata, control
    * layout, and flags for a mobile, layout-mode designer with a read-only entity.
    */
   private Map<String, Object> createMobFormMetadata(String id, String key, Map<String, Object> srcFormmeta, Map<String, Object> srcEntityMeta, String lang) {
      IFormTemplate template = FormTemplateFactory.createTemplate("MobileBillFormModel");
      FormMetadata formMeta = null;
      // With no saved mobile form, starts from the template's default metadata laid out as a
      // column; otherwise rebuilds the saved form from its map.
      if (srcFormmeta == null) {
         formMeta = (FormMetadata)template.getFormMetadata();
         formMeta.setModelType("MobileBillFormModel");
         FormAp fm = (FormAp)formMeta.getRootAp();
         fm.setDirection("column");
      } else {
         formMeta = (FormMetadata)template.deserializeFromMap(srcFormmeta, null);
      }

      formMeta.setId(id);
      formMeta.setKey(key);
      formMeta.getRootAp().setLanguage(lang);
      // A form without its own name takes the first entity item's Name. A plain string is wrapped
      // as a LocaleString in the current language, and other types are ignored.
      if (null == formMeta.getRootAp().getName() && null != srcEntityMeta) {
         List<Map<String, Object>> items = (List)srcEntityMeta.get("Items");
         if (null != items && !items.isEmpty()) {
            Map<String, Object> item = (Map)items.get(0);
            if (null != item) {
               Object name = item.get("Name");
               if (name instanceof String) {
                  formMeta.getRootAp().setName(new LocaleString(lang, name));
               } else if (name instanceof LocaleString) {
                  formMeta.getRootAp().setName((LocaleString)name);
               }
            }
         }
      }

      // Shallow copies keep the caller's map and Items list intact while unsupported items are
      // removed; the item maps inside are still shared.
      HashMap srcEntityMetaClone = new HashMap();
      if (srcEntityMeta != null) {
         srcEntityMetaClone.putAll(srcEntityMeta);
      }

      if (srcEntityMeta != null && srcEntityMeta.get("Items") != null) {
         ArrayList entityItemsClone = new ArrayList();
         // Items must be an ArrayList here, or the cast fails.
         ArrayList entityItems = (ArrayList)srcEntityMeta.get("Items");
         entityItemsClone.addAll(entityItems);
         this.removeNoSupportObject(entityItemsClone);
         srcEntityMetaClone.put("Items", entityItemsClone);
      }

      EntityMetadata entityMeta = (EntityMetadata)template.deserializeFromMap(srcEntityMetaClone, null);
      // The entity metadata and the form both take the root entity's id, so the bound form points
      // at the entity just built.
      entityMeta.setId(entityMeta.getRootEntity().getId());
      formMeta.setEntityId(entityMeta.getRootEntity().getId());
      formMeta.bindEntityMetadata(entityMeta);
      Map<String, Object> tMap = new HashMap(8);
      tMap.put("entityreadonly", true);
      tMap.put("entitytree", entityMeta.buildDesgnerTree());
      tMap.put("id", formMeta.getId());
      // Inherit flags from the source entity map, including those on operation validations, are
      // written onto the freshly serialized map.
      tMap.put("entitymeta", this.fillBackInheritPropertyEntity(srcEntityMetaClone, template.serializeToMap(entityMeta)));
      tMap.put("ui", formMeta.builderDesgnerControls());
      tMap.put("billentityid", formMeta.getId());
      // Content of the outer formdesigner control supplies the developer type and the global
      // extension limit setting.
      Map<String, Object> formDesigner = ((FormDesigner)this.getView().getControl("formdesigner")).getContent();
      // Uses this class's override, so form plugin Inherit flags are restored too; the plugin step
      // changes nothing when srcFormmeta is null.
      Map<String, Object> newFormMeta = this.fillBackInheritProperty(srcFormmeta, template.serializeToMap(formMeta));
      if (formDesigner != null && StringUtils.isNotBlank(formDesigner.get("devType"))) {
         newFormMeta.put("DevType", formDesigner.get("devType"));
      }

      // Only a Boolean value is copied; a missing or non-Boolean setting leaves the serialized
      // value in place.
      if (formDesigner != null && ((Map)formDesigner.get("formmeta")).get("EnableGlobalExtLimits") instanceof Boolean) {
         newFormMeta.put("EnableGlobalExtLimits", ((Map)formDesigner.get("formmeta")).get("EnableGlobalExtLimits"));
      }

      String pageIsv = "";
      // The page's ISV comes from the cached bos_formmeta record for this form id, or an empty
      // string when no record exists.
      DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(formMeta.getId(), "bos_formmeta", "isv");
      if (object != null) {
         pageIsv = object.getString("isv");
      }

      newFormMeta.put("Isv", pageIsv);
      tMap.put("formmeta", newFormMeta);
      tMap.put("islayout", true);
      tMap.put("isPC", false);
      // isv holds the current environment's ISV id, separate from the page's own Isv set above.
      tMap.put("isv", ISVService.getISVInfo().getId());
      // When cached localeItems JSON holds a form list, saved language values are re-applied to
      // the form. The Height and Width of its control items are then collected for loadData to
      // send as multilingual properties.
      String localeItemsStr = (String)this.getPageCache().get("localeItems");
      if (StringUtils.isNotBlank(localeItemsStr)) {
         Map<String, Object> localeItemMap = (Map)SerializationUtils.fromJsonString(localeItemsStr, Map.class);
         Object formLocaleItems = localeItemMap.get("form");
         if (formLocaleItems instanceof List) {
            this.restoreLang(formMeta, (List)formLocaleItems, lang);
            Map<String, Map<String, Object>> localeItemProps = extractControlAttribute(ControlAp.class, formMeta.getItems(), Arrays.asList("Height", "Width"));
            tMap.put("localeItemProps", localeItemProps);
         }
      }

      return tMap;
   }

   /**
    * Entity maps get the base inherit fill-back plus validation flags. It calls super directly, so
    * the plugin step of this class's override is skipped.
    */
   private Map<String, Object> fillBackInheritPropertyEntity(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
      Map<String, Object> r = super.fillBackInheritProperty(originMeta, needFillMeta);
      return this.fillBackInheritOperationProperty(originMeta, r);
   }

   /**
    * Returns needFillMeta unchanged unless both maps and their Items lists are non-empty and both
    * first items are non-null. Only the first item's Operations are read.
    */
   private Map<String, Object> fillBackInheritOperationProperty(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
      if (null != originMeta && !originMeta.isEmpty() && null != needFillMeta && !needFillMeta.isEmpty()) {
         if (null != originMeta && !originMeta.isEmpty()) {
            List<Map<String, Object>> originItems = (List)originMeta.get("Items");
            List<Map<String, Object>> needFillItems = (List)needFillMeta.get("Items");
            if (null != originItems && !originItems.isEmpty() && null != needFillItems && !needFillItems.isEmpty()) {
               if (originItems.get(0) != null && needFillItems.get(0) != null) {
                  Map<String, Boolean> inheritMap = new HashMap(16);
                  Map<String, Object> content = (Map)originItems.get(0);
                  List<Map<String, Object>> operations = (List)content.get("Operations");
                  if (operations != null && !operations.isEmpty()) {
                     inheritMap = this.getOpInheritMap(operations);
                  }

                  // Runs even when the origin has no operations; with an empty map no flag
                  // changes.
                  this.fillOpInherit(needFillMeta, (Map)inheritMap);
                  return needFillMeta;
               } else {
                  return needFillMeta;
               }
            } else {
               return needFillMeta;
            }
         } else {
            return needFillMeta;
         }
      } else {
         return needFillMeta;
      }
   }

   /**
    * Maps each validation Id to its Inherit value across all operations. Validations with a blank
    * Id or no Inherit are skipped, and a repeated Id keeps the last value seen: {Id v1, Inherit
    * true} then {Id v1, Inherit false} gives v1 -> false.
    */
   private Map<String, Boolean> getOpInheritMap(List<Map<String, Object>> operations) {
      Map<String, Boolean> inheritMap = new HashMap();
      if (operations == null) {
         return inheritMap;
      } else {
         Iterator opIterator = operations.iterator();

         while(true) {
            Map op;
            List validations;
            // Operations without a Validations list are passed over by this inner loop.
            do {
               if (!opIterator.hasNext()) {
                  return inheritMap;
               }

               op = (Map)opIterator.next();
               validations = (List)op.get("Validations");
            } while(validations == null);

            Iterator validationIterator = validations.iterator();

            while(validationIterator.hasNext()) {
               Map<String, Object> validation = (Map)validationIterator.next();
               String id = (String)validation.get("Id");
               Boolean inherit = (Boolean)validation.get("Inherit");
               if (StringUtils.isNotBlank(id) && null != inherit) {
                  ((Map)inheritMap).put(id, inherit);
               }
            }
         }
      }
   }

   /**
    * Writes the recorded flag, false values included, onto each validation of the first item whose
    * Id was recorded. Validations with unrecorded Ids are left untouched. Items must be non-empty,
    * which the caller checks.
    */
   private void fillOpInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
      if (meta != null) {
         List<Map<String, Object>> items = (List)meta.get("Items");
         if (items != null) {
            List<Map<String, Object>> operations = (List)((Map)items.get(0)).get("Operations");
            if (operations != null) {
               Iterator opIterator = operations.iterator();

               while(true) {
                  Map op;
                  List validations;
                  do {
                     if (!opIterator.hasNext()) {
                        return;
                     }

                     op = (Map)opIterator.next();
                     validations = (List)op.get("Validations");
                  } while(validations == null);

                  Iterator validationIterator = validations.iterator();

                  while(validationIterator.hasNext()) {
                     Map<String, Object> validation = (Map)validationIterator.next();
                     String id = (String)validation.get("Id");
                     if (StringUtils.isNotBlank(id) && inheritMap.containsKey(id)) {
                        validation.put("Inherit", inheritMap.get(id));
                     }
                  }
               }
            }
         }
      }
   }

   // Drops tree entries, JSON sub entries and everything nested under tree entries, which the mobile form cannot show
   private void removeNoSupportObject(ArrayList entityItems) {
      // Empty input is left as is.
      if (!CollectionUtils.isEmpty(entityItems)) {
         // Matches are collected first and removed in one step after all passes, since removing
         // while iterating would break the iterators.
         List<Object> needRemoveObjectList = new ArrayList();
         Set<String> treeEntryKeySet = new HashSet();
         Set<String> subEntryKeySet = new HashSet();
         Iterator itemIterator = entityItems.iterator();

         String type;
         while(itemIterator.hasNext()) {
            Object object = itemIterator.next();
            if (object instanceof Map) {
               type = (String)((Map)object).get("_Type_");
               // The tree entry type is matched ignoring case, while the JSON sub entry type must
               // match exactly.
               if ("TreeEntryEntity".equalsIgnoreCase(type)) {
                  needRemoveObjectList.add(object);
                  treeEntryKeySet.add((String)((Map)object).get("Id"));
               }

               if ("JsonSubEntryEntity".equals(type)) {
                  needRemoveObjectList.add(object);
               }
            }
         }

         // The second pass runs only when tree entries were found. It drops non-sub-entry items
         // whose ParentId is a tree entry, and sub entries whose ParentEntryId is a tree entry;
         // their Ids are recorded.
         if (CollectionUtils.isNotEmpty(treeEntryKeySet)) {
            itemIterator = entityItems.iterator();

            while(itemIterator.hasNext()) {
               Object object = itemIterator.next();
               if (object instanceof Map) {
                  type = (String)((Map)object).get("_Type_");
                  if (!"SubEntryEntity".equalsIgnoreCase(type) && treeEntryKeySet.contains(((Map)object).get("ParentId"))) {
                     needRemoveObjectList.add(object);
                  }

                  if ("SubEntryEntity".equalsIgnoreCase(type) && treeEntryKeySet.contains(((Map)object).get("ParentEntryId"))) {
                     needRemoveObjectList.add(object);
                     subEntryKeySet.add((String)((Map)object).get("Id"));
                  }
               }
            }
         }

         // The third pass drops items whose ParentId is one of those sub entries, one level below
         // them. Example: tree entry T, sub entry S with ParentEntryId T, and item F with ParentId
         // S are all removed.
         if (CollectionUtils.isNotEmpty(subEntryKeySet)) {
            itemIterator = entityItems.iterator();

            while(itemIterator.hasNext()) {
               Object object = itemIterator.next();
               if (object instanceof Map && subEntryKeySet.contains(((Map)object).get("ParentId"))) {
                  needRemoveObjectList.add(object);
               }
            }
         }

         entityItems.removeAll(needRemoveObjectList);
      }

   }

   /**
    * Form metadata fill-back: base inherit properties first, then plugin Inherit flags.
    */
   protected Map<String, Object> fillBackInheritProperty(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
      Map<String, Object> r = super.fillBackInheritProperty(originMeta, needFillMeta);
      return this.fillBackFormPluginInherit(originMeta, r);
   }

   /**
    * Returns needFillMeta unchanged unless both maps, their Items lists and first items exist, and
    * both first items carry a Plugins list.
    */
   private Map<String, Object> fillBackFormPluginInherit(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
      if (null != originMeta && !originMeta.isEmpty() && null != needFillMeta && !needFillMeta.isEmpty()) {
         Map<String, Boolean> inheritPlugins = new HashMap();
         if (null != originMeta && !originMeta.isEmpty()) {
            List<Map<String, Object>> originItems = (List)originMeta.get("Items");
            List<Map<String, Object>> needFillItems = (List)needFillMeta.get("Items");
            if (null != originItems && !originItems.isEmpty() && null != needFillItems && !needFillItems.isEmpty()) {
               if (originItems.get(0) != null && needFillItems.get(0) != null) {
                  Map<String, Object> originAp = (Map)originItems.get(0);
                  Map<String, Object> needFillAp = (Map)needFillItems.get(0);
                  if (originAp.get("Plugins") != null && needFillAp.get("Plugins") != null) {
                     Iterator pluginIterator = ((List)originAp.get("Plugins")).iterator();

                     String className;
                     while(pluginIterator.hasNext()) {
                        Map<String, Object> originPlugin = (Map)pluginIterator.next();
                        // Inherit counts as true for Boolean true or the string "true" in any
                        // case; other values, null included, count as false.
                        if (Boolean.parseBoolean(String.valueOf(originPlugin.get("Inherit")))) {
                           className = String.valueOf(originPlugin.get("ClassName"));
                           ((Map)inheritPlugins).put(className, true);
                        }
                     }

                     pluginIterator = ((List)needFillAp.get("Plugins")).iterator();

                     // Plugins are matched by ClassName only. A match gets Inherit true, and this
                     // step never sets it to false: an origin plugin A with Inherit true marks the
                     // new plugin A, while a new plugin B keeps its value.
                     while(pluginIterator.hasNext()) {
                        Map<String, Object> needfillPlugin = (Map)pluginIterator.next();
                        className = String.valueOf(needfillPlugin.get("ClassName"));
                        if (((Map)inheritPlugins).containsKey(className) && (Boolean)((Map)inheritPlugins).get(className)) {
                           needfillPlugin.put("Inherit", true);
                        }
                     }

                     return needFillMeta;
                  } else {
                     return needFillMeta;
                  }
               } else {
                  return needFillMeta;
               }
            } else {
               return needFillMeta;
            }
         } else {
            return needFillMeta;
         }
      } else {
         return needFillMeta;
      }
   }

   /**
    * OK returns the designed form to the parent. Preview uses the key set by loadData, so that key
    * is null before data was loaded.
    */
   public void click(EventObject evt) {
      Control c = (Control)evt.getSource();
      if ("btnok".equals(c.getKey())) {
         this.returnData();
      } else if ("btnpreview".equals(c.getKey())) {
         this.preview(this.key, "MobileBillFormModel");
      }

   }

   public void click(PropertyEvent e) {
      // Blocks the language property with a notice to set languages on the PC form page; every
      // other property goes to the base handler.
      if ("Language".equals(e.getPropertName())) {
         this.getView().showTipNotification(ResManager.loadKDString("请到PC表单页面下进行语言设置。", "MobBillDesignerPlugin_1", "bos-designer-plugin", new Object[0]));
      } else {
         super.click(e);
      }

   }

   protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
      // Property editors opened from this designer are told they are editing a mobile form.
      showParameter.setCustomParam("isPC", false);
   }

   /**
    * Reads from the subformdesigner control. A String result is shown as a notice and keeps the
    * page open. Any other result, including false from empty content, goes to the parent and the
    * page closes.
    */
   private void returnData() {
      FormDesigner designer = (FormDesigner)this.getView().getControl("subformdesigner");
      Object v = this.getReturnData(designer, this.getView().getFormShowParameter().getCustomParams());
      if (v instanceof String) {
         this.getView().showTipNotification((String)v);
      } else {
         this.getView().returnDataToParent(v);
         this.getView().close();
      }

   }

   /**
    * An empty string means the metadata passed; getReturnData treats any other text as a message
    * to show.
    */
   private String validateItem(Map<String, Object> map) {
      return "";
   }

   /**
    * Returns false when the designer has no content, or a message string when validation fails.
    * Otherwise it returns a map of the caller's itemId, metaType and propertyName, with the form
    * metadata as value.
    */
   public Object getReturnData(FormDesigner subdesigner, Map<String, Object> params) {
      if (subdesigner.getContent() == null) {
         return false;
      } else {
         Map<String, Object> map = (Map)subdesigner.getContent().get("formmeta");
         // Serializing to JSON and parsing back gives a detached copy, so the returned value
         // shares no maps with the designer content.
         String metastr = SerializationUtils.toJsonString(map);
         String validate = this.validateItem(map);
         if (!validate.equals("")) {
            return validate;
         } else {
            Map<String, Object> para = new HashMap();
            para.put("itemId", params.get("itemId"));
            para.put("metaType", params.get("metaType"));
            para.put("propertyName", params.get("propertyName"));
            para.put("value", SerializationUtils.fromJsonString(metastr, Map.class));
            return para;
         }
      }
   }

   /**
    * Each added control is handed to a new FormDesignerPlugin instance, so no plugin state carries
    * between calls.
    */
   public void afterAddControl(AfterAddControlEvent event) {
      FormDesignerPlugin plugin = new FormDesignerPlugin();
      plugin.afterAddControl(event);
   }
}
