// Stand-in for the platform's balance table checker: a balance entity needs a table name.
package kd.bos.metadata.balance.checker;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.exception.ErrorInfo;

public class BalanceTbChecker {
    private final EntityMetadata meta;

    public BalanceTbChecker(EntityMetadata meta) {
        this.meta = meta;
    }

    public void checkMetadata() {
        MainEntity root = meta.getRootEntity();
        if (root != null && (root.getTableName() == null || root.getTableName().isEmpty())) {
            ErrorInfo e = new ErrorInfo();
            e.setLevel(2);
            e.setPropertyName("TableName");
            e.setError(root.getKey() + ": TableName");
            meta.addError(e);
        }
    }
}
