/*
 * Edits the parameters of a function that turns a date-time string into a date in an internal time
 * zone. The "now" and "today" buttons fill both the date-time text and its matching format from
 * the time service. getSetting writes the function id, text, format and the time zone's
 * bill-number value, using the system time zone when none is chosen. checkSetting only requires a
 * non-blank date-time.
 */
package kd.bos.designer.func;

import java.text.SimpleDateFormat;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.service.InteTimeZone;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.TimeServiceHelper;

public class ToDatePlugin extends AbstractFuncParamPlugIn {

    /**
     * inteTimeZone : 内部时区  标识
     */
    private static final String KEY_TIME_ZONE = "intetimezone";
    /**
     * FuncParamKey : 参数项 标识
     */
    private static final String KEY_DATETIME = "datetime";
    /**
     * FuncParamKey : 参数默认格式
     */
    private static final String KEY_FORMAT_STRING = "formatstring";

    private static final String KEY_BTN_NOW = "btnnow";
    private static final String KEY_BTN_TODAY = "btntoday";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { KEY_BTN_NOW, KEY_BTN_TODAY });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "datetimefield" control is hidden unless the custom parameter "formLayoutScheme" is
        // "true" (case ignored); a missing parameter parses as false and hides it.
        if (!Boolean.parseBoolean((String) this.getView().getFormShowParameter()
                .getCustomParam("formLayoutScheme"))) {
            this.getView().setVisible(false, new String[] { "datetimefield" });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        IDataModel model = this.getModel();

        // "Now" formats the current time in the chosen zone, or the system internal zone when none
        // is set, and stores the same pattern as the format so the text and format stay
        // consistent.
        if (StringUtils.equalsIgnoreCase(source.getKey(), KEY_BTN_NOW)) {
            DynamicObject timezone = (DynamicObject) model.getValue(KEY_TIME_ZONE);
            InteTimeZone inteTimeZone = null;
            if (timezone == null) {
                inteTimeZone = KDDateUtils.getInteSysTimeZone();
            } else {
                inteTimeZone = new InteTimeZone(timezone);
            }
            String formatStr = TimeServiceHelper.getDateTimeFormatString();
            model.setValue(KEY_DATETIME, inteTimeZone.format(TimeServiceHelper.now(), new SimpleDateFormat(formatStr)));
            model.setValue(KEY_FORMAT_STRING, formatStr);
        } else if (StringUtils.equalsIgnoreCase(source.getKey(), KEY_BTN_TODAY)) {
            // "Today" uses the date-only text and date-only pattern, so the format written also
            // has no time part.
            model.setValue(KEY_DATETIME, TimeServiceHelper.formatToday());
            model.setValue(KEY_FORMAT_STRING, TimeServiceHelper.getDateFormatString());
        }
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {
        String datetime = (String) getModel().getValue(KEY_DATETIME);
        String formatstring = (String) getModel().getValue(KEY_FORMAT_STRING);
        if (StringUtils.isBlank(datetime)) {
            msgBuilder.append(ResManager.loadKDString("请填写日期时间。", "ToDatePlugin_0", "bos-designer-plugin"));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every field change rewrites "defaultvalue" as the current setting, which OK returns.
        this.getModel().setValue("defaultvalue", getSetting());
    }

    public String getSetting() {
        String datetime = (String) getModel().getValue(KEY_DATETIME);
        String formatstring = (String) getModel().getValue(KEY_FORMAT_STRING);

        DynamicObject timeZone = (DynamicObject) getModel().getValue(KEY_TIME_ZONE);
        if (timeZone == null) {
            // Without a chosen zone the system zone's record stands in, so the setting always
            // names some zone.
            timeZone = InteTimeZone.getSysTimeZone().getInfo();
        }

        // The zone is written as the value of the property its entity type declares as bill
        // number, read through BillEntityType, giving for example FUNC('text', 'pattern',
        // 'zoneNo').
        String setting = String.format("%s('%s', '%s', '%s')", getFuncId(), datetime, formatstring,
                timeZone.getString(((BillEntityType) timeZone.getDataEntityType()).getBillNo()));

        return setting;
    }

}
