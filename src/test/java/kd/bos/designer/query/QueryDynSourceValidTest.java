/*
 * Checks the QueryDynSourceValid checkers against a query designer built by a script over the
 * query fixture. The base script creates a new query q2 on bd_main, imports bd_b and adds a
 * relation between them; each test then appends its own actions. Each checker returns the list of
 * messages it finds, empty when nothing is wrong, and the tests pin both the message text and the
 * order.
 */
package kd.bos.designer.query;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;

public class QueryDynSourceValidTest {
    /** A new query on bd_main with bd_b imported and a relation bd_main to bd_b, then the given actions. */
    private static FormView designer(String actions) throws Exception {
        // The actions argument is spliced into the script's actions array, so it must be empty or
        // begin with a comma.
        QueryFixture.run("{'form':'cts_querydynsource','params':{'currentBizAppId':'A1'},'actions':[['setValue','number','q2'],"
                + "['setValue','mainentityname','bd_main'],['itemClick','advcontoolbarentity','btnimportentity'],['pickRows',['bd_b']],"
                + "['itemClick','advcontoolbarrelation','btnqueryrelationaddnew'],['setValue','parententityalias','bd_main'],"
                + "['setValue','childentityalias','bd_b']" + actions + "]}");
        // After the script runs, the designer is the session's active view.
        return QueryFixture.active();
    }

    private static List<String> relations(FormView view, String conditions) {
        // Relation conditions are read from the page cache as JSON keyed by parent:child alias, so
        // this put replaces whatever the designer stored for bd_main:bd_b.
        view.getPageCache().put("QueryDynSourcePlugInCache", "{'bd_main:bd_b':" + conditions + "}");
        return QueryDynSourceValid.relationChecker(view.getModel(), view.getPageCache());
    }

    @Test
    public void aliasesMustBeUniqueAndTheEditAliasMustNameAnEntity() throws Exception {
        // Importing bd_b a second time repeats its alias, and the edit alias nobody matches no
        // entity, so two messages come back in that order.
        IDataModel model = designer(",['itemClick','advcontoolbarentity','btnimportentity'],['pickRows',['bd_b']],"
                + "['setValue','editentityaliasname','nobody']").getModel();
        assertEquals(Arrays.asList("“bd_b”别名重复。", "编辑实体的别名必须是存在实体的别名。"), QueryDynSourceValid.entityAliasChecker(model));
    }

    @Test
    public void bracketsMustBalance() throws Exception {
        // Two condition rows: the first opens two brackets and closes one, the second closes one,
        // so across the rows 2 opens meet 2 closes.
        IDataModel model = designer(",['itemClick','advcontoolbarcondition','btnconditionaddnew'],['setValue','conditionleftparenthesis','(('],"
                + "['setValue','conditionrightparenthesis',')'],['itemClick','advcontoolbarcondition','btnconditionaddnew'],"
                + "['setValue','conditionrightparenthesis',')']").getModel();
        assertEquals(Collections.emptyList(), QueryDynSourceValid.checkAllEntityBrackets(model));
        // Clearing the second row's closing bracket leaves 2 opens against 1 close.
        model.setValue("conditionrightparenthesis", "", 1);
        assertEquals(Collections.singletonList("“关联条件实体分录”括号不匹配。"), QueryDynSourceValid.checkAllEntityBrackets(model));
    }

    @Test
    public void conditionsAndFieldsMustNotRepeat() throws Exception {
        String condition = ",['itemClick','advcontoolbarcondition','btnconditionaddnew'],['setValue','conditionfield','amount'],"
                + "['setValue','conditiontype','>'],['setValue','conditionvalue','1']";
        // The same condition is added twice, and the sort fields get bd_main.billno twice while
        // the select field gets it once, so only the condition and sort entries are reported.
        IDataModel model = designer(condition + condition + ",['itemClick','advcontoolbarselectfield','btnqueryfieldimport'],"
                + "['closedCallBack','btnqueryfieldimport','bd_main.billno'],['itemClick','advcontoolbarsortfield','btnsortfieldimport'],"
                + "['closedCallBack','btnsortfieldimport','bd_main.billno,bd_main.billno']").getModel();
        assertEquals(Arrays.asList("关联条件实体分录有重复条件。", "排序字段分录重复字段/别名。"), QueryDynSourceValid.checkEntityFields(model));
    }

    @Test
    public void anEnabledPluginNeedsAName() throws Exception {
        // A newly added plug-in row is enabled with no name; disabling row 0 silences the check.
        IDataModel model = designer(",['itemClick','advcontoolbarplugin','btnpluginaddnew']").getModel();
        assertEquals(Collections.singletonList("插件名称不能为空。"), QueryDynSourceValid.pluginChecker(model));
        model.setValue("pluginstatus", false, 0);
        assertEquals(Collections.emptyList(), QueryDynSourceValid.pluginChecker(model));
    }

    @Test
    public void theNumberMustBeFreeAndWellFormed() throws Exception {
        IDataModel model = designer(",['setValue','id','']").getModel();
        // The hyphen in q-2 breaks the format rule.
        assertEquals(Collections.singletonList("编码格式不正确，只能包含字母数字和下划线。"), QueryDynSourceValid.numberChecker("q-2", model));
        // Once a stored design holds number q2, the same number is reported as repeated.
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber) values ('X', 'q2')");
        assertEquals(Collections.singletonList("编码重复"), QueryDynSourceValid.numberChecker("q2", model));
    }

    @Test
    public void relationsNeedConditionsOfJoinableProperties() throws Exception {
        FormView view = designer("");
        IPageCache cache = view.getPageCache();
        // With no cached conditions for the pair, the relation is reported as having none set.
        assertEquals(Collections.singletonList("“bd_main”、“:”、“bd_b”未设置关联条件。"), QueryDynSourceValid.relationChecker(view.getModel(), cache));
        // An id joined to a child field and a billno compared with a quoted text both pass.
        assertEquals(Collections.emptyList(), relations(view, "[{'parentField':'id','conditionField':'=','childField':'bd_b.mainid'},"
                + "{'parentField':'billno','conditionField':'=','childField':\"'abc'\"}]"));
        // amount is neither id nor a base data field.
        assertEquals(Collections.singletonList("实体关联条件第1行：关联属性只支持id或者基础资料类型字段。"),
                relations(view, "[{'parentField':'amount','conditionField':'=','childField':'bd_b.mainid'}]"));
        // org.a.b.id goes past the three-level limit.
        assertEquals(Collections.singletonList("实体关联条件第1行：关联属性层级超过3层，不允许关联。"),
                relations(view, "[{'parentField':'org.a.b.id','conditionField':'=','childField':'bd_b.mainid'}]"));
        // Rows count from 1 and each bad row gets its own message: the unquoted abc against billno
        // is a type mismatch, like on the numeric amount is refused, and the valid first row gives
        // nothing.
        assertEquals(Arrays.asList("实体关联条件第2行：关联属性类型与值不匹配。", "实体关联条件第3行：非字符串类型不能使用包含条件"),
                relations(view, "[{'parentField':'id','conditionField':'=','childField':'bd_b.mainid'},"
                        + "{'parentField':'billno','conditionField':'=','childField':'abc'},"
                        + "{'parentField':'amount','conditionField':'like','childField':'12'}]"));
    }
}
