package kd.bos.designer.botp;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * Edits an expression text field at its cursor: inserts a symbol, field or function, deletes the
 * character before the cursor, or moves the cursor. The cursor is kept in the view's page cache
 * (at the end of the text when never set) and sent to the client.
 */
public class FormulaEditHelper {
    /**
     * One cache entry per field: this prefix plus the field key.
     */
    private static final String CURSOR = "cursorIndex_";

    private FormulaEditHelper() {
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(CURSOR + fieldKey, String.valueOf(index));
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(fieldKey, "setCursorIndex", index);
    }

    /** Inserts the text, set apart by single spaces, at the cursor; the cursor moves behind it. */
    public static void insertExpression(IFormView view, String sourceKey, String fieldKey, String text) {
        String expr = value(view, fieldKey);
        int cursor = cursor(view, fieldKey, expr);
        // Example: in "a+b" with the cursor at 1, inserting "x" gives "a x +b", and the cursor
        // goes to 4 (2 + 1 + 1), right after "x ".
        String left = expr.substring(0, cursor).replaceAll("\\s+$", "");
        String right = expr.substring(cursor).replaceAll("^\\s+", "");
        // At the start of the text no space goes before the inserted text.
        left = left.isEmpty() ? "" : left + " ";
        view.getModel().setValue(fieldKey, left + text + " " + right);
        setCursorIndex(view, fieldKey, left.length() + text.length() + 1);
    }

    /** Deletes the character before the cursor. */
    public static void backSpaceExpression(IFormView view, String sourceKey, String fieldKey) {
        String expr = value(view, fieldKey);
        int cursor = cursor(view, fieldKey, expr);
        // At position 0 there is nothing to delete, and the text and cursor stay as they are.
        if (cursor > 0) {
            view.getModel().setValue(fieldKey, expr.substring(0, cursor - 1) + expr.substring(cursor));
            setCursorIndex(view, fieldKey, cursor - 1);
        }
    }

    private static String value(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    private static int cursor(IFormView view, String fieldKey, String expr) {
        String cached = view.getPageCache().get(CURSOR + fieldKey);
        // An unset cursor means the end of the text. A cached cursor past the end, left from a
        // longer text, is clamped to the end.
        int cursor = StringUtils.isBlank(cached) ? expr.length() : Integer.parseInt(cached);
        return Math.min(cursor, expr.length());
    }
}
