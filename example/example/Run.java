// The start: plays the platform's part. It loads a script, opens the script's form (its parent
// first) through the form engine stand-in, replays the user's actions and prints what happened.
package example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

/**
 * Static driver: each run replaces the request context, session, memory store, metadata and
 * database contents from the script before any form opens, then collects output.
 */
public class Run {

    /**
     * Needs the script path as the first argument. OrderedField keeps the script's key order, so
     * entities, cache regions and parameters load in file order. DisableCircularReferenceDetect
     * writes repeated objects in full rather than as "$ref" links, and WriteMapNullValue keeps
     * null entries such as "model" when no form was opened.
     */
    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(JSON.parseObject(text, Feature.OrderedField)), SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
    }

    /** Runs a script and gives back what the view recorded, the model's data and the results. */
    public static Map<String, Object> run(JSONObject script) throws Exception {
        JSONObject context = script.getJSONObject("context");
        // Without a "context" an empty object is still set, so the request context never keeps a
        // previous run's value.
        RequestContext.set(context == null ? new JSONObject() : context);
        // The session is created before any form opens; its shown list becomes the "shown" output.
        SessionManager session = SessionManager.newSession();
        MemoryStore store = MemoryStore.reset();
        JSONObject rows = script.getJSONObject("store");
        for (String entity : rows == null ? new JSONObject().keySet() : rows.keySet()) {
            // Each entity's value must be an array of row objects; fastjson converts it through
            // the type reference.
            store.load(entity, rows.getObject(entity, new TypeReference<List<Map<String, Object>>>() {
            }));
        }
        JSONObject caches = script.getJSONObject("cache");
        for (String region : caches == null ? new JSONObject().keySet() : caches.keySet()) {
            // putAll merges each region's keys into that cache region of the freshly reset store.
            store.cache(region).putAll(caches.getJSONObject(region));
        }
        // Reset comes before load so only this script's "meta" entries exist; a missing "meta"
        // loads an empty list.
        MetadataDao.reset();
        List<Map<String, Object>> meta = script.getObject("meta", new TypeReference<List<Map<String, Object>>>() {
        });
        MetadataDao.load(meta == null ? new ArrayList<>() : meta);
        DB.reset();
        JSONArray sql = script.getJSONArray("sql");
        // Statements run in script order on the meta route; a missing "sql" array skips the loop
        // through its condition.
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.execute(DBRoute.meta, sql.getString(i));
        }
        FormView view = null;
        // Without a "form" key no view is opened and "model" prints as null; actions then depend
        // on a view opened by an "open" action.
        if (script.containsKey("form")) {
            FormView parent = null;
            JSONObject parentSpec = script.getJSONObject("parent");
            if (parentSpec != null) {
                // "type" names a FormShowParameter subclass created through its no-argument
                // constructor; any other class fails the cast.
                FormShowParameter p = parentSpec.containsKey("type")
                        ? (FormShowParameter) Class.forName(parentSpec.getString("type")).getDeclaredConstructor().newInstance()
                        : new FormShowParameter();
                // The parent opens first, with no parent of its own, so it can be passed to the
                // child below.
                parent = FormView.open(showParameter(p, parentSpec.getString("form"), parentSpec.getJSONObject("params")), null);
                JSONObject cache = parentSpec.getJSONObject("pageCache");
                if (cache != null) {
                    // Each value is stored as its string form, and these entries are written
                    // before the child form opens.
                    for (String key : cache.keySet()) {
                        parent.getPageCache().put(key, cache.getString(key));
                    }
                }
            }
            view = FormView.open(showParameter(script.getString("form"), script.getJSONObject("params")), parent);
        }
        // results gathers the output of reading actions; returns keeps every "call" return value
        // in call order, so "$1" is the first call's return.
        List<Object> results = new ArrayList<>();
        List<Object> returns = new ArrayList<>();
        JSONArray actions = script.getJSONArray("actions");
        // Actions run one after another, each an array whose first element names the action.
        for (int i = 0; actions != null && i < actions.size(); i++) {
            act(actions.getJSONArray(i), session, results, returns);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("shown", session.getShown());
        // The model is the one of the form the script opened, not of whatever view is active at
        // the end.
        out.put("model", view == null ? null : toJson(view.getModel().getDataEntity()));
        out.put("results", results);
        return out;
    }

    /**
     * Uses a plain FormShowParameter; the overload below fills it.
     */
    private static FormShowParameter showParameter(String formId, JSONObject params) {
        return showParameter(new FormShowParameter(), formId, params);
    }

    /**
     * Parameters are merged into the custom parameters, so null leaves them as they are; the same
     * object is returned.
     */
    private static FormShowParameter showParameter(FormShowParameter p, String formId, JSONObject params) {
        p.setFormId(formId);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return p;
    }

    /**
     * The active view is read once, before dispatch, so each action acts on the view active at
     * that moment. An unknown name throws and ends the run.
     */
    private static void act(JSONArray a, SessionManager session, List<Object> results, List<Object> returns)
            throws Exception {
        FormView view = session.getActiveView();
        switch (a.getString(0)) {
            case "setValue":
                // A fourth element is a row index for an entry field; without it the field is set
                // without a row.
                if (a.size() > 3) {
                    view.getModel().setValue(a.getString(1), a.get(2), a.getIntValue(3));
                } else {
                    view.getModel().setValue(a.getString(1), a.get(2));
                }
                break;
            case "click":
                view.click(a.getString(1));
                break;
            case "itemClick":
                view.itemClick(a.getString(1), a.getString(2));
                break;
            case "upload":
                // Both the file list and its companion list must be arrays, or the call throws.
                view.upload(a.getString(1), a.getJSONArray(2).toArray(), a.getJSONArray(3).toArray());
                break;
            case "closedCallBack":
                // With a fourth element the third, an object, is converted to the class named
                // there; otherwise "$n" passes an earlier call's return, e.g. "$2" the second
                // call's, and any other value passes as parsed JSON.
                Object data = a.size() > 3 ? a.getJSONObject(2).toJavaObject(Class.forName(a.getString(3)))
                        : String.valueOf(a.get(2)).matches("\\$\\d+") ? argument(a.get(2), Object.class, returns) : a.get(2);
                if (!FormView.closeWithData(a.getString(1), data)) {
                    throw new IllegalStateException("no open form with callback " + a.getString(1));
                }
                break;
            case "operation":
                view.invokeOperation(a.getString(1));
                break;
            case "f7":
                // With three arguments the last is passed as a string; with one, the value is
                // null.
                if (a.size() > 3) {
                    view.f7(a.getString(1), a.get(2), a.getString(3));
                } else {
                    view.f7(a.getString(1), a.size() > 2 ? a.get(2) : null);
                }
                break;
            case "open":
                FormView.open(showParameter(a.getString(1), a.getJSONObject(2)), null);
                break;
            case "refreshNode":
                ((TreeListView) view).refreshNode(a.getString(1));
                break;
            case "rowClick":
                // The flag is false when omitted, because the size check short-circuits.
                view.rowClick(a.getString(1), a.getIntValue(2), a.size() > 3 && a.getBooleanValue(3));
                break;
            case "treeNodeClick":
                // The switch happens only when the active view is not a tree list and has no
                // control of the given key; the last tree list marked as action target wins, and
                // without one the view stays as it was.
                if (!(view instanceof TreeListView) && view.getControl(a.getString(1)) == null) {
                    // a tree list stays open in its tab beside the bill it showed: the user turns to it
                    view = session.getViews().stream().filter(v -> v instanceof TreeListView && v.isActionTarget()).reduce((x, y) -> y).orElse(view);
                    session.turnTo(view);
                }
                // A tree list receives just the node (element 2); other views get control key,
                // node and an optional flag.
                if (view instanceof TreeListView) {
                    ((TreeListView) view).treeNodeClick(a.getString(2));
                } else {
                    view.treeNodeClick(a.getString(1), a.getString(2), a.size() > 3 && a.getBooleanValue(3));
                }
                break;
            case "postBack":
                view.postBack(a.getString(1), a.get(2), a.getIntValue(3));
                break;
            case "treeNodeCheck":
                view.treeNodeCheck(a.getString(1), a.getString(2), a.getBooleanValue(3));
                break;
            case "hyperLink":
            // Both spellings reach the form view handler; the lowercase "hyperlink" below is a
            // different action for list views, since the switch is case-sensitive.
            case "hyperLinkClick":
                view.hyperLinkClick(a.getString(1), a.getString(2), a.getIntValue(3));
                break;
            case "select":
                ((ListView) view).select(a.getJSONArray(1));
                break;
            case "pick":
                ((ListView) view).select(a.getJSONArray(1));
                ((ListView) view).returnSelection();
                break;
            case "endSelect":
                view.endSelect(a.getString(1), a.getJSONArray(2));
                break;
            case "confirm":
                // The answer must be the exact name of a MessageBoxResult constant, or valueOf
                // throws.
                if (!FormView.answerConfirm(a.getString(1), MessageBoxResult.valueOf(a.getString(2)))) {
                    throw new IllegalStateException("no open confirm " + a.getString(1));
                }
                break;
            case "input":
                ((Markdown) view.getControl(a.getString(1))).input(a.getString(2));
                break;
            case "filterRows":
                ((FilterGrid) view.getControl(a.getString(1))).input(a.getJSONArray(2).toJavaList(SimpleFilterRow.class));
                break;
            case "pickRows":
                ((ListView) view).pickRows(a.getJSONArray(1));
                break;
            case "hyperlink":
                ((ListView) view).hyperLinkClick(a.getString(1), a.getIntValue(2));
                break;
            case "cellClick":
                view.cellClick(a.getString(1), a.getString(2), a.getIntValue(3));
                break;
            case "selectTab":
            case "tabSelect":
                view.tabSelect(a.getString(1), a.getString(2));
                break;
            case "customEvent":
                view.customEvent(a.getString(1), a.getString(2), a.getString(3));
                break;
            case "clientCallBack":
                view.clientCallBack(a.getString(1), a.getJSONObject(2));
                break;
            case "request":
                view.request();
                break;
            case "designer":
                // The control key is element 1; the sub-action and its arguments follow from
                // element 2.
                designer((FormDesigner) view.getControl(a.getString(1)), a, results);
                break;
            case "model":
                results.add(toJson(view.getModel().getDataEntity()));
                break;
            case "cache":
                // A copy is taken, so the result shows the region as it was at this action.
                results.add(new LinkedHashMap<>(MemoryStore.get().cache(a.getString(1))));
                break;
            case "rows":
                // A null filter queries every row of the entity.
                results.add(toJson(MemoryStore.get().query(a.getString(1), null)));
                break;
            case "query":
                results.add(DB.query(DBRoute.meta, a.getString(1), rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            // JDBC columns count from 1; labels are lowercased so keys stay the
                            // same whatever case the database returns.
                            row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        list.add(row);
                    }
                    return list;
                }));
                break;
            case "plugin": // the platform or the host form calls a method of the form's plug-in
                results.add(pluginCall(view, a.getString(1)));
                break;
            case "close":
                view.close();
                break;
            case "call":
                // Everything after the method name is passed as arguments.
                results.add(call(a.getString(1), a.getString(2), a.subList(3, a.size()), returns));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + a.getString(0));
        }
    }

    /**
     * What a user or the client does in a designer control: a property button ("property"), an alias
     * request ("alias"), a value set in the property grid ("set"), a dropped control ("addControl"), a
     * short-cut key ("keyDown"), or reading its content ("content").
     */
    private static void designer(FormDesigner d, JSONArray a, List<Object> results) {
        // Any sub-action not listed, such as "content", records the designer's content.
        switch (a.getString(2)) {
            case "property":
                d.firePropertyButtonClick(a.getString(3), a.getString(4), a.getString(5), a.getJSONObject(6));
                break;
            case "alias":
                d.fireGetPropertyAlias(a.getString(3), a.getString(4), a.getString(5), a.getJSONObject(6));
                break;
            case "set":
                d.fireSetProperty(a.getString(3), a.getString(4), a.getString(5), a.get(6));
                break;
            case "addControl":
                d.fireAfterAddControl(a.getJSONObject(3));
                break;
            case "keyDown":
                d.fireKeyDown(a.getBooleanValue(3), a.getIntValue(4));
                break;
            default:
                results.add(d.getContent());
        }
    }

    /**
     * Calls a method the platform would call: static, or on a new instance of the class. Gives
     * what it returned and its arguments after the call (which it may have filled). An argument
     * "$n" is what the n-th call returned; given as the class, the method is called on it.
     */
    private static Map<String, Object> call(String className, String methodName, List<Object> args,
            List<Object> returns) throws Exception {
        // "$n" counts from 1: "$1" reads returns.get(0). If that call returned null, the name is
        // then looked up as a class and that lookup fails.
        Object on = className.matches("\\$\\d+") ? returns.get(Integer.parseInt(className.substring(1)) - 1) : null;
        Class<?> cls = on != null ? on.getClass() : Class.forName(className);
        // Only public methods, inherited ones included; among overloads of the same arity, the
        // first in reflection order whose arguments all convert is used.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        values[i] = argument(args.get(i), types[i], returns);
                    }
                } catch (RuntimeException e) {
                    // Only runtime conversion failures move on; a checked exception from a parsing
                    // method escapes call.
                    continue; // another overload takes these arguments
                }
                // Static methods need no target; otherwise the earlier return value, else a new
                // instance made through the no-argument constructor.
                Object target = Modifier.isStatic(m.getModifiers()) ? null : on != null ? on : cls.getDeclaredConstructor().newInstance();
                Map<String, Object> result = new LinkedHashMap<>();
                try {
                    Object returned = m.invoke(target, values);
                    // A null is added on failure too, so every invoked call takes one slot and
                    // "$n" numbering stays aligned.
                    returns.add(returned);
                    result.put("return", toJson(returned));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    returns.add(null);
                    // A thrown exception is recorded as text instead of ending the run.
                    result.put("error", e.getCause().toString());
                }
                // The arguments are read after the call, so output parameters filled by the method
                // appear.
                result.put("args", toJson(java.util.Arrays.asList(values)));
                return result;
            }
        }
        // Reached when no public method has that name and count, or no overload accepted the
        // arguments.
        throw new NoSuchMethodException(className + "." + methodName + "/" + args.size());
    }

    /** Calls a method without arguments, even a protected one, on the first plug-in of the view that has it. */
    private static Object pluginCall(FormView view, String methodName) throws Exception {
        // Plug-ins are tried in the view's order, each from its own class up through its
        // superclasses; declared methods include protected and private ones, which setAccessible
        // opens to the call.
        for (Object plugin : view.getPlugins()) {
            for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterCount() == 0) {
                        m.setAccessible(true);
                        return toJson(m.invoke(plugin));
                    }
                }
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /** A JSON argument as the parameter type: "$n", a text parsed by the type itself, or converted. */
    private static Object argument(Object arg, Type type, List<Object> returns) throws Exception {
        // An earlier return value is passed as it is, whatever the parameter type.
        if (arg instanceof String && ((String) arg).matches("\\$\\d+")) {
            return returns.get(Integer.parseInt(((String) arg).substring(1)) - 1);
        }
        // For a string given where a class outside java.lang is expected, a public static
        // one-string factory returning exactly that class builds the value; for an enum, "RED"
        // goes through valueOf(String). Generic types skip this step.
        if (arg instanceof String && type instanceof Class && !((Class<?>) type).isPrimitive()
                && !((Class<?>) type).getName().startsWith("java.lang.")) {
            Class<?> cls = (Class<?>) type;
            for (Method m : cls.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == cls && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == String.class) {
                    return m.invoke(null, arg);
                }
            }
        }
        // Object parameters get the plain value; others are cast by fastjson, which throws a
        // runtime exception it cannot convert, taken by call as a mismatch.
        return type == Object.class ? SerializationUtils.plain(arg) : TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance());
    }

    /** Data rows as plain maps and lists, for printing. */
    public static Object toJson(Object value) {
        // Rows become maps in the type's property order; recursion converts nested rows and entry
        // collections too.
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                m.put(p.getName(), toJson(row.get(p)));
            }
            return m;
        }
        // A JSONArray is already printable and stays as it is.
        if (value instanceof Iterable && !(value instanceof JSONArray)) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Iterable<?>) value) {
                list.add(toJson(o));
            }
            return list;
        }
        // Arrays, primitive ones included, become lists: an int array {1, 2} gives [1, 2].
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(toJson(java.lang.reflect.Array.get(value, i)));
            }
            return list;
        }
        // Values of classes outside java, kd and com.alibaba packages print as their toString
        // text; null falls through unchanged.
        if (value != null && !value.getClass().getName().matches("(java|kd|com\\.alibaba)\\..*")) {
            return String.valueOf(value);
        }
        return value;
    }
}
