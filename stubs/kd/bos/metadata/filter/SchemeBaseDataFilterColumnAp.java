// Stand-in for the platform's scheme basedata filter column: the basedata type it filters on (an id or a number).
package kd.bos.metadata.filter;

public class SchemeBaseDataFilterColumnAp extends SchemeFilterColumnAp {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }
}
