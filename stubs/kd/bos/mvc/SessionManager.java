// Stand-in for the platform's session: the open views by page id and the record of what the user saw.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static SessionManager current = new SessionManager();

    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<Map<String, Object>> shown = new ArrayList<>();
    private int nextPage;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return current;
    }

    /** Starts a new session with no views and an empty record. */
    public static SessionManager newSession() {
        current = new SessionManager();
        return current;
    }

    /** A value kept in the session. */
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * In this stub getViewNoPlugin gives the same view as getView; the platform's gives the view
     * without creating its plug-ins.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public String register(FormView view) {
        String pageId = "page" + (++nextPage);
        views.put(pageId, view);
        return pageId;
    }

    /** The user turns to an open view's tab: it is acted on until a newer form opens. */
    public void turnTo(FormView view) {
        views.remove(view.getPageId());
        views.put(view.getPageId(), view);
    }

    /** The view a user acts on: the newest open form (or the one turned to last) that is not inside another. */
    public FormView getActiveView() {
        FormView active = null;
        for (FormView v : views.values()) {
            if (v.isActionTarget()) {
                active = v;
            }
        }
        return active;
    }

    public List<FormView> getViews() {
        return new ArrayList<>(views.values());
    }

    public List<Map<String, Object>> getShown() {
        return shown;
    }
}
