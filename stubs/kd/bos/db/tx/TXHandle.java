// Stand-in for the platform's transaction handle: commits the H2 work on close, or rolls it back when marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private boolean rollback;

    TXHandle() throws SQLException {
        Connection c = DB.connection();
        owner = c.getAutoCommit();
        c.setAutoCommit(false);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() throws SQLException {
        if (owner) {
            Connection c = DB.connection();
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        }
    }
}
