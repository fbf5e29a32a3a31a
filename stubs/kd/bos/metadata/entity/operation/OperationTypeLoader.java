// Stand-in for the platform's operation type configuration: the types the designer offers, each with the
// form that edits its parameter (the parameter editors' view definitions) and whether it validates the form.
package kd.bos.metadata.entity.operation;

import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public class OperationTypeLoader {
    private static final Object[][] TYPES = { { "save", "OperationParaEditPlugin", true },
            { "submit", "SubmitParamEditPlugin", true }, { "unsubmit", "OperationParaEditPlugin", false },
            { "audit", "AuditParaEditPlugin", false },
            { "newentry", "NewEntryParaEditPlugin", false }, { "deleteentry", "DelEntryParaEditPlugin", false },
            { "copyentryrow", "CopyEntryParaEditPlugin", false }, { "batchcopyentry", "CopyEntryParaEditPlugin", false },
            { "importdata", "ImportDataParaEditPlugin", false }, { "exportentry", "ExportEntryParaEditPlugin", false },
            { "openqingview", "OpenQingViewPlugin", false }, { "donothing", null, true }, { "close", null, false } };

    public static OperationTypes loadAll() {
        OperationTypes types = new OperationTypes();
        for (Object[] t : TYPES) {
            types.getOpTypes().add(new OperationType((String) t[0], (String) t[1], (Boolean) t[2]));
        }
        return types;
    }
}
