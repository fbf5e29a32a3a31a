// Stand-in for the platform's common basedata filter column: the basedata type it filters on.
package kd.bos.metadata.filter;

public class CommonBaseDataFilterColumnAp extends CommonFilterColumnAp {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }
}
