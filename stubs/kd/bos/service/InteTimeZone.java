// Stand-in for the platform's internal time zone: a stored inte_timezone row whose "timezone" is a Java zone id; the
// system zone is the row numbered as the context's "timezone" (the JVM's zone when none is given).
package kd.bos.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class InteTimeZone {
    private final DynamicObject info;

    public InteTimeZone(DynamicObject info) {
        this.info = info;
    }

    public static InteTimeZone getSysTimeZone() {
        Object number = RequestContext.get().getSetting("timezone");
        String id = number == null ? TimeZone.getDefault().getID() : number.toString();
        List<DynamicObject> rows = MemoryStore.get().query("inte_timezone", new QFilter[] { new QFilter("number", "=", id) });
        if (!rows.isEmpty()) {
            return new InteTimeZone(rows.get(0));
        }
        DynamicObject row = new DynamicObject(MemoryStore.get().typeOf("inte_timezone"));
        row.set("number", id);
        row.set("timezone", id);
        return new InteTimeZone(row);
    }

    public DynamicObject getInfo() {
        return info;
    }

    public String format(Date date, SimpleDateFormat format) {
        String zone = info.getString("timezone");
        format.setTimeZone(TimeZone.getTimeZone(zone == null ? info.getString("number") : zone));
        return format.format(date);
    }
}
