/*
 * Tests of the designer page, each driven by the sample script: run loads
 * example/scripts/form-designer.json, replaces its actions, lets a consumer change the script's
 * meta, context, params, store or sql, and hands it to Run.run. The other helpers read what that
 * run left behind: the designer content of the session's first view, and the client calls that
 * Forms records, such as notifications, showForm, setVisible and setProperty. Each test builds its
 * own scenario through the consumer and then checks the recorded calls, the designer content, or
 * the results that query, rows and call actions return.
 */
package kd.bos.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.Run;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FormDesigner;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** The designer page's jobs on the sample bill (a text, an entry with a quantity, a date): save checks, sub-designers, preview, XML and log, card entry operations, themes, extension numbers. */
@SuppressWarnings("unchecked")
public class FormDesignerJobsTest {

    /** Runs the sample script with these actions (JSON, single quotes allowed) after the edit of the script. */
    private static Map<String, Object> run(String actions, Consumer<JSONObject> edit) throws Exception {
        // The basedir system property falls back to the working directory, so the script path
        // resolves either way.
        JSONObject s = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
                "example/scripts/form-designer.json")), StandardCharsets.UTF_8));
        // The actions are replaced before the edit runs, so an edit can still change the actions
        // as well as any other part of the script.
        s.put("actions", JSON.parseArray(actions));
        if (edit != null) {
            edit.accept(s);
        }
        // The returned map carries "results", where query, rows and call actions put their output
        // in action order.
        return Run.run(s);
    }

    private static FormView view() {
        // The designer page is the first view of the current session; views opened later, such as
        // previews, follow it at index 1, 2 and so on.
        return SessionManager.getCurrent().getViews().get(0);
    }

    private static Map<String, Object> content(String designer) {
        // The content holds the formmeta and entitymeta metadata (each with an Items list) and the
        // designer options.
        return ((FormDesigner) view().getControl(designer)).getContent();
    }

    private static Map<String, Object> item(Map<String, Object> meta, int i) {
        // Items are read by position: in the sample entity metadata, item 1 is the text field and
        // item 4 the date field.
        return ((List<Map<String, Object>>) meta.get("Items")).get(i);
    }

    private static String text(String action) {
        // Only the latest recorded call of that action is read.
        return (String) Forms.last(action).get("text");
    }

    private static List<String> errors() {
        List<String> texts = new java.util.ArrayList<>();
        // Every error notification is kept in the order shown, so a test can check both the number
        // of errors and their order.
        Forms.shown("showErrorNotification").forEach(m -> texts.add((String) m.get("text")));
        return texts;
    }

    @Test
    public void saveStopsAMobKeyAndADuplicateKeyAndSavesOnceMended() throws Exception {
        // The first save meets a form key ending in _mob. The key-down with code 83 and the flag
        // set then saves while A4's key duplicates the text field key "txt", and the last save
        // click succeeds once A4 is keyed billdate. The edit gives the date field, item 4 of the
        // second meta entry, an en_US name that the final language switch must show.
        run("[['designer','formdesigner','set','F1','formmeta','Key','tk_demo_mob'],['click','save'],"
                + "['designer','formdesigner','set','F1','formmeta','Key','tk_demo'],['designer','formdesigner','set','A4','formmeta','Key','txt'],"
                + "['designer','formdesigner','keyDown',true,83],['designer','formdesigner','set','A4','formmeta','Key','billdate'],['click','save'],"
                + "['designer','formdesigner','set','F1','formmeta','Language','en_US']]",
                s -> s.getJSONArray("meta").getJSONObject(1).getJSONArray("Items").getJSONObject(4).getJSONObject("Name").put("en_US", "Date EN"));
        // One error per failed save, in order: the _mob suffix check, then the duplicate key.
        assertEquals(Arrays.asList("表单标识不能用'_mob'做为后缀。", "txt 标识重复。"), errors());
        assertEquals("保存成功。", text("showSuccessNotification"));
        // The saved form metadata keeps the mended key.
        assertEquals("billdate", item((Map<String, Object>) MetadataDao.loadDesignerMetadata("F1").get("formmeta"), 4).get("Key"));
        // The en_US name is expected both in the stored metadata loaded for en_US and in the
        // designer after the language switch.
        assertEquals("Date EN", item((Map<String, Object>) MetadataDao.loadDesignerMetadata("F1", "en_US").get("entitymeta"), 4).get("Name"));
        assertEquals("Date EN", item((Map<String, Object>) content("formdesigner").get("entitymeta"), 4).get("Name"));
    }

    @Test
    public void aRemovedFieldReferenceLosesItsMappingRowAndAnAddedEntryFieldReferenceGetsOne() throws Exception {
        // The E_qty reference dialog returns record 1500000000009, and E_txt's reference
        // 1500000000001 is deleted before the save. The query then lists the remaining mapping
        // rows, and rows reads the bos_devpn_field records.
        Map<String, Object> out = run("[['designer','formdesigner','property','E_qty','entitymeta','RefField',{'form':{'formId':'ide_refedit'}}],"
                + "['closedCallBack','propertyEdit',[{'itemId':'E_qty','metaType':'entitymeta','propertyName':'RefField','value':'{\"Id\":1500000000009}'}]],"
                + "['designer','formdesigner','property','E_txt','entitymeta','RefField',{'type':'del','RefField':'{\"Id\":1500000000001}'}],['click','save'],"
                + "['query','select fid from t_meta_fieldsentry'],['rows','bos_devpn_field']]", s -> {
                    // Two mapping rows are seeded, one for txt and one for qty, so the delete of
                    // the first can be seen in the query result.
                    s.put("sql", JSON.parseArray("[\"insert into t_meta_fieldsentry values (1500000000001, 'tk_demo', 'R', 'txt')\","
                        + "\"insert into t_meta_fieldsentry values (1500000000002, 'tk_demo', 'R', 'qty')\"]"));
                    // The referenced record starts with an empty entry, so any entry row after the
                    // save was added by it.
                    s.getJSONObject("store").put("bos_devpn_field", JSON.parseArray("[{'id':1500000000009,'number':'tk_qty','entryentity':[]}]"));
                });
        // The deleted reference leaves the text field's RefField empty.
        assertEquals("", item((Map<String, Object>) content("formdesigner").get("entitymeta"), 1).get("RefField"));
        JSONArray results = (JSONArray) JSON.toJSON(out.get("results"));
        // Only the qty row survives, since the txt row matched the deleted reference.
        assertEquals(JSON.parseArray("[{'fid':1500000000002}]"), results.getJSONArray(0));
        // The new entry row of record 1500000000009 names the field key qty.
        assertEquals("qty", results.getJSONArray(1).getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).get("fieldkey"));
    }

    @Test
    public void saveWritesTheMetadataLog() throws Exception {
        // One save is expected to write one operation log row and one version log row.
        Map<String, Object> out = run("[['click','save'],['query','select fnumber, ftype from t_log_metaoperate'],['query','select fmetaid from t_log_metaversion']]", null);
        // The operation row carries the form number tk_demo with type '1'; the version row carries
        // the metadata id F1.
        assertEquals(JSON.parseArray("[[{'fnumber':'tk_demo','ftype':'1'}],[{'fmetaid':'F1'}]]"), JSON.toJSON(out.get("results")));
    }

    @Test
    public void anAliasRequestGetsTheConvertersAlias() throws Exception {
        // The plugins are listed out of RowKey order: kd.x.B has RowKey 2 and a/b/c.ts has RowKey
        // 1.
        run("[['designer','formdesigner','alias','F1','formmeta','Plugins',{'form':{'formId':'ide_plugins'},'context':[],"
                + "'value':[{'ClassName':'kd.x.B','RowKey':2},{'ClassName':'a/b/c.ts','RowKey':1}]}]]", null);
        // The expected alias "c.ts,B" follows RowKey order 1 then 2, and keeps only the part after
        // the package path of kd.x.B and after the folder path of a/b/c.ts.
        assertEquals("c.ts,B", ((Map<String, Object>) Forms.last("setProperty").get("para")).get("alias"));
    }

    @Test
    public void theListDesignerRefusesADuplicateFilterColumnOnCommit() throws Exception {
        // The list metadata gives the common filter two columns, c1 named A and c2 named B, both
        // on field txt.
        run("[['click','btnpclist'],['click','save']]", s -> s.getJSONArray("meta").getJSONObject(0).getJSONArray("Items").getJSONObject(0).put("ListMeta",
                JSON.parseObject("{'_Type_':'FormMetadata','Id':'L1','Key':'tk_demo_list','Items':[{'_Type_':'FormAp','Id':'L1','Key':'tk_demo_list'},"
                        + "{'_Type_':'FilterGridViewAp','Id':'filtergridview','Key':'filtergridview','ParentId':'L1','Name':'常用过滤'},"
                        + "{'_Type_':'FilterColumnAp','Id':'c1','Key':'c1','ParentId':'filtergridview','FieldName':'txt','Name':'A'},"
                        + "{'_Type_':'FilterColumnAp','Id':'c2','Key':'c2','ParentId':'filtergridview','FieldName':'txt','Name':'B'}]}")));
        // The tip names the second column, B, as the duplicate.
        assertEquals("常用过滤的字段“B”重复。", text("showTipNotification"));
        // A refused commit shows no success notification.
        assertTrue(Forms.shown("showSuccessNotification").isEmpty());
    }

    @Test
    public void theEnvironmentPermissionAndLockStopTheSave() throws Exception {
        // Each case is a context key, its JSON value, and the message that must stop the save: the
        // gray group, a production environment, a running upgrade, an empty list of developer
        // apps, and a lock on tk_demo.
        String[][] cases = { { "grayGroup", "true", "灰度功能不允许编辑元数据。" }, { "prodEnv", "true", "为保证环境稳定，生产环境暂不允许编辑元数据。" },
                { "deploying", "true", "平台正在进行系统升级，暂不允许进行此操作，请稍后再试。" }, { "devApps", "[]", "您没有开发平台上该应用的权限，请联系管理员。" },
                { "locks", "{'tk_demo':'Zhang'}", "该页面已被【Zhang】锁定。" } };
        // Each case runs on a fresh copy of the script, so only one stopping condition is set at a
        // time.
        for (String[] c : cases) {
            run("[['click','save']]", s -> s.getJSONObject("context").put(c[0], JSON.parse(c[1])));
            // Some conditions answer with a tip and others with an error, so the tip is read first
            // and the error is the fallback.
            Map<String, Object> shown = Forms.last("showTipNotification") != null ? Forms.last("showTipNotification") : Forms.last("showErrorNotification");
            assertEquals(c[2], shown.get("text"));
            assertNull(Forms.last("showSuccessNotification"));
        }
        // The save clicks above are expected not to hide the save button.
        assertTrue(Forms.shown("setVisible").stream().noneMatch(m -> ((List<?>) m.get("keys")).contains("save") && !(Boolean) m.get("visible")));
        run("[]", s -> s.getJSONObject("context").put("prodEnv", true));
        // Opening with prodEnv set hides the save button on its own, with no other keys in that
        // setVisible call.
        assertTrue(Forms.shown("setVisible").stream().anyMatch(m -> m.get("keys").equals(Arrays.asList("save")) && !(Boolean) m.get("visible")));
    }

    @Test
    public void theDeveloperOfTheFormMustBeTheCurrentOne() throws Exception {
        // Without an isv in the context, opening alone reports that no developer is registered.
        run("[]", s -> s.getJSONObject("context").remove("isv"));
        assertEquals("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", text("showErrorNotification"));
        run("[['click','save']]", s -> s.getJSONObject("context").put("isv", "other"));
        // A form of a different developer gets the same error twice in a run that only opens the
        // page and clicks save, and it is never saved.
        assertEquals(Arrays.asList("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。", "资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。"), errors());
        assertNull(Forms.last("showSuccessNotification"));
    }

    /**
     * It opens the page as business extension X1 of app APP1 and seeds X1's row with status '2'
     * and not published.
     */
    private static final Consumer<JSONObject> EXTENSION = s -> {
        s.put("params", JSON.parseObject("{'id':'X1','bizappid':'APP1','bizext':'true'}"));
        s.put("sql", JSON.parseArray("[\"insert into t_meta_bizobj_ext (fid, fstatus, fispublished) values ('X1', '2', '0')\"]"));
    };

    @Test
    public void testDeployPublishesAndTestSaveKeepsTheExtension() throws Exception {
        // With the publish permission, testdeploy shows the publish tip form, the dopublish
        // callback reports success, and testsave follows.
        run("[['click','testdeploy'],['closedCallBack','dopublish',{'success':true}],['click','testsave'],['query','select fstatus, fispublished from t_meta_bizobj_ext']]",
                EXTENSION.andThen(s -> s.getJSONObject("context").put("permissions", JSON.parseArray("['bos_bizobjext/1CAAHEJOTG0U']"))));
        assertEquals("bos_bizobjext_publishtip", Forms.last("showForm").get("formId"));
        // The first success comes from the deploy path; the latest one is the temporary-save
        // message.
        assertEquals("保存成功。", Forms.shown("showSuccessNotification").get(0).get("text"));
        assertEquals("暂存成功。如需发布请进行模拟测试，测试完成后可发布。", text("showSuccessNotification"));
        // Without the permission in the context, testdeploy is refused with an error.
        run("[['click','testdeploy']]", EXTENSION);
        assertEquals("无“轻扩展”的“发布”权限，请联系管理员。", text("showErrorNotification"));
    }

    @Test
    public void theMobileDesignerEditsAndCommitsTheMobileForm() throws Exception {
        // The mobile designer opens as the second designer, and a Language edit there is answered
        // with a tip that sends the user to the PC form.
        run("[['click','btnmobile'],['request'],['designer','subformdesigner','property','F1','formmeta','Language',{'form':{'formId':'ide_langedit'}}]]", null);
        // Index 0 is the main designer's own open call.
        Map<String, Object> open = Forms.shown("designerOpen").get(1);
        assertEquals("MobileBillFormModel", open.get("modelType"));
        assertEquals("tk_demo_mob", open.get("formKey"));
        assertEquals("请到PC表单页面下进行语言设置。", text("showTipNotification"));
        Map<String, Object> root = item((Map<String, Object>) content("subformdesigner").get("formmeta"), 0);
        assertEquals("tk_demo", ((Map<String, Object>) root.get("Name")).get("zh_CN"));
        // The root item's id is read from the content, so the Name edit targets whatever id the
        // mobile root has.
        String rootId = (String) root.get("Id");
        ((FormDesigner) view().getControl("subformdesigner")).firePropertyButtonClick(rootId, "formmeta", "Name", JSON.parseObject("{'form':{'formId':'ide_nameedit'}}"));
        // The Name dialog of the mobile designer is opened with isPC false.
        assertEquals(false, ((Map<String, Object>) Forms.last("showForm").get("params")).get("isPC"));
        // Closing the dialog with data writes "Mobile" into the mobile form's root Name.
        FormView.closeWithData("propertyEdit", JSON.parseObject("{'itemId':'" + rootId + "','metaType':'formmeta','propertyName':'Name','value':'Mobile'}"));
        // Switching back to the PC tab before saving must carry the mobile edits into the main
        // designer's MobMeta.
        view().click("btnpc");
        view().click("save");
        Map<String, Object> mob = (Map<String, Object>) item((Map<String, Object>) content("formdesigner").get("formmeta"), 0).get("MobMeta");
        assertEquals("Mobile", item(mob, 0).get("Name"));
        // After the save the designer tab is expected to be active.
        assertEquals("tabpagedesigner", Forms.last("activeTab").get("tab"));
        // The stored metadata keeps the mobile key tk_demo_mob.
        Map<String, Object> saved = (Map<String, Object>) item((Map<String, Object>) MetadataDao.loadDesignerMetadata("F1").get("formmeta"), 0).get("MobMeta");
        assertEquals("tk_demo_mob", saved.get("Key"));
    }

    @Test
    public void theListDesignersOpenFromTheTabKey() throws Exception {
        // Each pair is a tabKey and the model type of the designer it must open.
        for (String[] c : new String[][] { { "listmeta", "BillListModel" }, { "moblistmeta", "MobileListModel" } }) {
            // The tabKey param alone picks the sub-designer to open, with no click.
            run("[]", s -> s.getJSONObject("params").put("tabKey", c[0]));
            assertEquals(c[1], Forms.last("designerOpen").get("modelType"));
            assertEquals("subformdesigner", Forms.last("designerOpen").get("key"));
        }
    }

    @Test
    public void theListDesignersDialogsGetTheirParameters() throws Exception {
        // It is the template of one property request on list item L1, filled with a dialog form
        // id, its context JSON and the item type. Every request sends one summary field, qty.
        String dialog = ",['designer','subformdesigner','property','L1','formmeta','JoinPropertyName',{'form':{'formId':'%s'},'context':%s,"
                + "'item':{'_Type_':'%s'},'value':{'SummaryFieldIds':[{'FieldName':'qty'}]}}]";
        // Each of the five dialogs is requested once, in this order, after the PC list designer
        // opens. The edit adds four fields to the entity meta, with a time data type, encryption,
        // an admindivision client type and an entity seq type.
        run("[['click','btnpclist'],['request']" + String.format(dialog, "bos_comparetypeconfig", "[]", "BillListAp")
                + String.format(dialog, "ide_listcolumnconfig", "[]", "SchemeVoucherFilterColumnAp")
                + String.format(dialog, "ide_listclientrules", "[[],[]]", "BillListAp") + String.format(dialog, "ide_filterseditnew", "[[],[]]", "BillListAp")
                + String.format(dialog, "ide_listpictured", "[]", "BillListAp") + "]", s -> s.getJSONArray("meta").getJSONObject(1).getJSONArray("Items").addAll(JSON.parseArray(
                        "[{'_Type_':'TextField','Id':'E_t','Key':'t','ParentId':'F1','DataType':'time'},{'_Type_':'TextField','Id':'E_e','Key':'e','ParentId':'F1','Encrypt':true},"
                        + "{'_Type_':'TextField','Id':'E_d','Key':'d','ParentId':'F1','ClientType':'admindivision'},{'_Type_':'TextField','Id':'E_s','Key':'s','ParentId':'F1','SeqType':'EntitySeq'}]")));
        List<JSONObject> params = new java.util.ArrayList<>();
        // The parameters of every shown form are kept in order, so indexes 0 to 4 are expected to
        // follow the five dialog requests.
        Forms.shown("showForm").forEach(m -> params.add((JSONObject) JSON.toJSON(m.get("params"))));
        // The scheme filter lists txt, bizdate and entry, so none of the four added fields t, e, d
        // or s is offered.
        assertEquals(JSON.parseArray("['txt','bizdate','entry']"), JSON.toJSON(params.get(0).getJSONObject("schemefilter").getJSONArray("Items").stream().map(i -> ((Map<String, Object>) i).get("Id")).toArray()));
        assertEquals("bos_comparetypeconfig", params.get(0).get("formid"));
        // For the voucher filter column, the summary field qty comes back as the checked fields,
        // with neither seq nor entry entity needed and no org value.
        assertEquals(Arrays.asList("qty", false, false, null), Arrays.asList(params.get(1).get("checkedFields"), params.get(1).get("isNeedSeq"), params.get(1).get("isNeedEntryEntity"), params.get(1).get("orgValue")));
        assertEquals("F1", params.get(2).getJSONArray("context").getJSONArray(1).getJSONObject(0).get("Id"));
        assertEquals("MainEntity", params.get(3).getJSONArray("context").getJSONArray(0).getJSONObject(0).get("_Type_"));
        // The pictured dialog gets type billlist and a context of nine entries.
        assertEquals(Arrays.asList("billlist", 9), Arrays.asList(params.get(4).get("type"), params.get(4).getJSONArray("context").size()));
    }

    @Test
    public void oldAndNewViewsShowTheirButtons() throws Exception {
        // The first run hides the form list button and gives the form mobile metadata whose root
        // is M1.
        run("[]", s -> {
            s.getJSONObject("params").put("hideFormListButton", "yes");
            s.getJSONArray("meta").getJSONObject(0).getJSONArray("Items").getJSONObject(0).put("MobMeta", JSON.parseObject("{'_Type_':'FormMetadata','Key':'tk_demo_mob','Items':[{'_Type_':'MobileBillFormAp','Id':'M1','Key':'tk_demo_mob'}]}"));
        });
        // With a mobile form present, the mobile and mobile list buttons are shown together.
        assertTrue(Forms.shown("setVisible").stream().anyMatch(m -> m.get("keys").equals(Arrays.asList("btnmobile", "btnmobilelist")) && (Boolean) m.get("visible")));
        // The sub-designer is expected to hold the mobile form, root M1.
        assertEquals("M1", item((Map<String, Object>) content("subformdesigner").get("formmeta"), 0).get("Id"));
        run("[]", s -> {
            // It copies the form meta through its JSON text, so changing Id and Key below leaves
            // the original entry unchanged.
            JSONObject form = JSON.parseObject(s.getJSONArray("meta").getJSONObject(0).toJSONString());
            form.put("Id", "F2");
            form.put("Key", "tk_demo2");
            s.getJSONArray("meta").add(form);
            s.getJSONObject("params").put("id", "F2");
        });
        // Opening the copy F2, which has no mobile metadata of its own, hides both mobile buttons.
        assertTrue(Forms.shown("setVisible").stream().anyMatch(m -> m.get("keys").equals(Arrays.asList("btnmobile", "btnmobilelist")) && !(Boolean) m.get("visible")));
        // The copy's designer options forbid pasting an entity.
        assertEquals(true, ((Map<String, Object>) content("formdesigner").get("options")).get("isNotAllowPasteEntity"));
    }

    @Test
    public void previewShowsTheFormListAndMobileForm() throws Exception {
        // The page previews the form, then the PC list, closes that preview, and previews the
        // mobile form.
        run("[['click','preview'],['click','btnpclist'],['click','preview'],['close'],['click','btnmobile'],['click','preview']]", null);
        List<Map<String, Object>> shown = Forms.shown("showForm");
        // The first preview shows the bill form itself.
        assertEquals("tk_demo", shown.get(0).get("formId"));
        // Views 1 and 2 are the form preview and the list preview opened after the designer page.
        assertEquals("tk_app", SessionManager.getCurrent().getViews().get(1).getFormShowParameter().getAppId());
        FormShowParameter list = SessionManager.getCurrent().getViews().get(2).getFormShowParameter();
        assertEquals("tk_demo", ((ListShowParameter) list).getBillFormId());
        // The third shown form is the mobile preview, which is given the mobile form number.
        assertEquals("tk_demo_mob", ((Map<String, Object>) shown.get(2).get("params")).get("number"));
        assertEquals("bos_mobilepreview", shown.get(2).get("formId"));
    }

    private static Consumer<JSONObject> other(String id, String modelType, String type, String extra) {
        return s -> {
            // It adds one more metadata entry of the given type, keyed "tk_" plus the id, tied to
            // entity F1, with a root FormAp item, and opens it by id. For example, other("C1",
            // "CardModel", "FormMetadata", ",'Width':'300px'") gives key tk_C1 and a root with
            // Width 300px; extra must begin with a comma because it is spliced in after the Key
            // pair.
            JSONObject m = JSON.parseObject("{'_Type_':'" + type + "','Id':'" + id + "','Key':'tk_" + id + "','ModelType':'" + modelType
                    + "','EntityId':'F1','Isv':'tkisv','Items':[{'_Type_':'FormAp','Id':'" + id + "','Key':'tk_" + id + "'" + extra + "}]}");
            s.getJSONArray("meta").add(m);
            s.getJSONObject("params").put("id", id);
        };
    }

    @Test
    public void previewShowsCardsAndPrintTemplatesAndPublishesParameters() throws Exception {
        // A card model is previewed in place through a client action rather than a new form.
        run("[['click','preview']]", other("C1", "CardModel", "FormMetadata", ",'Width':'300px'"));
        Map<String, Object> card = (Map<String, Object>) Forms.last("addAction").get("args");
        assertEquals("cardform", card.get("type"));
        assertEquals("300px", card.get("width"));
        run("[['click','preview']]", other("P1", "PrintModel", "PrintMetadata", ""));
        // A print template is previewed by URL, with the form of entity F1 (tk_demo) and the
        // template key tk_P1.
        assertEquals("/print/preview?pageId=page1&formId=tk_demo&tplKey=tk_P1", Forms.last("openUrl").get("url"));
        run("[['click','publish']]", other("R1", "ParameterFormModel_public", "FormMetadata", ""));
        assertEquals("ide_parapublishconsole", Forms.last("showForm").get("formId"));
        // A model type ending in _public is expected to publish with paramType "public".
        assertEquals("public", ((Map<String, Object>) Forms.last("showForm").get("params")).get("paramType"));
        // The sample bill form is not a parameter form, so its publish is refused.
        run("[['click','publish']]", null);
        assertEquals("只支持公共参数、云产品参数、应用参数的发布", text("showErrorNotification"));
    }

    @Test
    public void theXmlEditReloadsTheDesignerAndTheLogRestores() throws Exception {
        // The XML edit receives the current metas as a JSON string in its show parameters.
        run("[['click','btnxml']]", null);
        DesignerMetas metas = DesignerMetas.fromJsonString((String) ((Map<String, Object>) Forms.last("showForm").get("params")).get("metas"));
        // While the XML edit is open, the latest setVisible call is expected not to show anything.
        assertFalse(Forms.last("setVisible").get("visible") == Boolean.TRUE);
        // It edits the XML text directly, so the reload must parse the changed XML.
        metas.getDesignEntityMeta().setDataXml(metas.getDesignEntityMeta().getDataXml().replace("\"Text\"", "\"Text XML\""));
        FormView.closeWithData("xmledit", metas);
        assertEquals("Text XML", item((Map<String, Object>) content("formdesigner").get("entitymeta"), 1).get("Name"));
        // Returning from the XML edit shows the four buttons again.
        assertEquals(Arrays.asList("btnxml", "preview", "save", "btnlog"), Forms.last("setVisible").get("keys"));
        view().click("btnlog");
        assertEquals("true", ((Map<String, Object>) Forms.last("showForm").get("params")).get("designerMetaLog"));
        // A failed restore reports the callback's message inside the error text.
        FormView.closeWithData("metadataMergeCallBack", JSON.parseObject("{'action':'restore','status':'fail','message':'x'}"));
        assertEquals("还原失败：x。", text("showErrorNotification"));
        view().click("btnlog");
        FormView.closeWithData("metadataMergeCallBack", JSON.parseObject("{'action':'restore','status':'success'}"));
        // A successful restore refreshes the whole page.
        assertEquals("f5Refresh", Forms.last("addAction").get("action"));
    }

    @Test
    public void aDroppedCardEntryGetsItsOperations() throws Exception {
        // One existing operation, save, is sent with three dropped controls: card entry A1 asking
        // for a newentry operation key, card entry A4 asking for a card bar of newentry and
        // deleteentry, and plain entry A3 asking for newentry.
        run("[['designer','formdesigner','addControl',{'operations':[{'Id':'op1','Key':'save','Name':'Save','OperationType':'save'}],'data':["
                + "{'rootId':'F1','controlType':'CardEntryAp','entryId':'E_entry','setAttr':{'id':'A1','prop':'OperationKey','type':['newentry']}},"
                + "{'rootId':'F1','controlType':'CardEntryAp','entryId':'E_entry','setAttr':{'id':'A4','prop':'CardOperationBar','type':['newentry','deleteentry']}},"
                + "{'rootId':'F1','controlType':'EntryAp','entryId':'E_entry','setAttr':{'id':'A3','prop':'OperationKey','type':['newentry']}}]}]]", null);
        List<Map<String, Object>> ops = (List<Map<String, Object>>) item((Map<String, Object>) content("formdesigner").get("entitymeta"), 0).get("Operations");
        // Three operations in all: the existing save, plus one newentry and one deleteentry, so
        // newentry is created once and not once per request.
        assertEquals(3, ops.size());
        Map<String, Object> a1 = item((Map<String, Object>) content("formdesigner").get("formmeta"), 1);
        // A1 takes the new newentry operation at index 1.
        assertEquals(ops.get(1).get("Key"), a1.get("OperationKey"));
        List<Map<String, Object>> bar = (List<Map<String, Object>>) item((Map<String, Object>) content("formdesigner").get("formmeta"), 4).get("CardOperationBar");
        // A4's bar reuses that same newentry and adds deleteentry, in the requested order.
        assertEquals(Arrays.asList(ops.get(1).get("Key"), ops.get(2).get("Key")), Arrays.asList(bar.get(0).get("OpKey"), bar.get(1).get("OpKey")));
        // The plain entry A3 gets no operation key.
        assertNull(item((Map<String, Object>) content("formdesigner").get("formmeta"), 3).get("OperationKey"));
        // Four property updates are expected on the sub-designer.
        assertEquals(4, Forms.shown("setProperty").stream().filter(m -> "subformdesigner".equals(m.get("key"))).count());
    }

    @Test
    public void themeEventsAnswerTheClient() throws Exception {
        // The store gives user admin the stored theme '3' and defines theme 5 with its CSS.
        run("[['customEvent','setUserTheme','e','5'],['customEvent','getUserTheme','e',''],['customEvent','getThemeCSS','e','5'],"
                + "['customEvent','getThemeCSS','e',''],['customEvent','showMobileCtrl','e','']]", s -> s.getJSONObject("store")
                        .putAll(JSON.parseObject("{'bos_user':[{'id':1,'name':'admin','theme':'3'}],'bos_theme':[{'number':'5','css':'.t5{}'}]}")));
        List<Map<String, Object>> calls = Forms.shown("invokeControlMethod");
        // Index 0 is the answer to setUserTheme; getUserTheme then answers 5, the value just set,
        // not the stored '3'.
        assertEquals(JSON.parseObject("{'themeNum':'5'}"), ((List<?>) calls.get(1).get("args")).get(0));
        assertEquals(Arrays.asList(".t5{}"), calls.get(2).get("args"));
        assertEquals("getThemeCSS", calls.get(3).get("method"));
        // An empty theme number is answered with a parameter error in the same client method.
        assertEquals(Arrays.asList("参数解析异常：不存在参数“themeNum”。"), calls.get(3).get("args"));
        // The set theme is kept in the bos cache under theme1 as JSON.
        assertEquals("{\"themeNum\":\"5\"}", kd.bos.orm.MemoryStore.get().cache("bos").get("theme1"));
        // showMobileCtrl opens the cos_component form.
        assertEquals("cos_component", ((Map<String, Object>) Forms.last("showForm").get("params")).get("number"));
    }

    @Test
    public void extensionNumbersCountTheExtensionsOfTheForm() throws Exception {
        // Static plugin methods are called directly. The first two make extension numbers and the
        // last two append a suffix to tk_demo_ext for masters F1 and F9.
        Map<String, Object> out = run("[['call','kd.bos.designer.FormDesignerPlugin','autoExtendedNumber','Demo_Form'],"
                + "['call','kd.bos.designer.FormDesignerPlugin','autoExtendedNumber','tkisv_a_very_long_form_number'],"
                + "['call','kd.bos.designer.FormDesignerPlugin','autoFormNumber','tk_demo_ext','_ext','F1',''],"
                + "['call','kd.bos.designer.FormDesignerPlugin','autoFormNumber','tk_demo_ext','_ext','F9','']]", s -> {
                    // Removing the form skips opening the page, so only the calls run.
                    s.remove("form");
                    // Two extension rows are seeded for master F1, and none for F9.
                    s.put("sql", JSON.parseArray("[\"insert into t_meta_formdesign (fid, fmasterid) values ('X1', 'F1')\","
                            + "\"insert into t_meta_formdesign (fid, fmasterid) values ('X2', 'F1')\"]"));
                });
        List<Map<String, Object>> results = (List<Map<String, Object>>) out.get("results");
        // Demo_Form gains the tkisv prefix, is lowercased and takes _ext. The long number keeps
        // its prefix and is cut to 21 characters before _ext, 25 in all. F1 with its two rows gets
        // tk_demo_ext2, while F9 keeps tk_demo_ext.
        assertEquals(Arrays.asList("tkisv_demo_form_ext", "tkisv_a_very_long_for_ext", "tk_demo_ext2", "tk_demo_ext"),
                Arrays.asList(results.get(0).get("return"), results.get(1).get("return"), results.get(2).get("return"), results.get(3).get("return")));
    }
}
