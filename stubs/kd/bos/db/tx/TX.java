// Stand-in for the platform's transactions: a required transaction on the H2 connection.
package kd.bos.db.tx;

import java.sql.SQLException;

public class TX {
    public static TXHandle required() {
        try {
            return new TXHandle();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
