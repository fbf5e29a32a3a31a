// Stand-in for the platform's geographic point field: its address, latitude and longitude columns.
package kd.bos.metadata.entity.commonfield;

public class GeoPointField extends Field<Object> {
    public String getAddressFieldName() {
        return str("AddressFieldName");
    }

    public String getLatitudeFieldName() {
        return str("LatitudeFieldName");
    }

    public String getLongitudeFieldName() {
        return str("LongitudeFieldName");
    }
}
