// Stand-in for the platform's SQL parameter of the database layer: the same name, type and value, bound in order.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
