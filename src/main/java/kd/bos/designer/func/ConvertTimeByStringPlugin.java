/*
 * Validates and renders the single parameter of a function that converts a date-time string:
 * checkSetting rejects a blank or badly shaped "datetime" value with a localized message, and
 * getSetting writes the call as the function id followed by the value in single quotes.
 */
package kd.bos.designer.func;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.func.AbstractFuncParamPlugIn;

public class ConvertTimeByStringPlugin extends AbstractFuncParamPlugIn {

    /**
     * FuncParamKey : 参数项 标识
     */
    private static final String KEY_DATE_TIME = "datetime";

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {
        String dateTimeString = (String) getModel().getValue(KEY_DATE_TIME);
        if (StringUtils.isBlank(dateTimeString)) {
            msgBuilder
                    .append(ResManager
                            .loadKDString("请填写参数项。", "ConvertTimeByStringPlugin_0", "bos-designer-plugin"));
            return false;
        }
        if (!validateFormat(dateTimeString)) {
            msgBuilder.append(ResManager.loadKDString("格式错误，格式支持yyyy-M-d或者yyyy/MM/dd。",
                    "ConvertTimeByStringPlugin_1", "bos-designer-plugin"));
            return false;
        }
        return true;
    }

    /**
     * 格式支持yyyy-M-d或者yyyy/MM/dd
     *
     * @param dateTime
     * @return
     */
    private boolean validateFormat(String dateTime) {
        // Requires four digits, a separator ('-', '/' or '.'), one or two digits, the same
        // separator again through the \1 back-reference, then one or two digits; mixing dashes and
        // slashes fails, and month and day values are not range-checked.
        String reg = "^\\d{4}(\\-|\\/|\\.)\\d{1,2}\\1\\d{1,2}$";
        Pattern pattern = Pattern.compile(reg);
        Matcher mat = pattern.matcher(dateTime);
        return mat.matches();
    }

    public String getSetting() {
        String dateTimeString = (String) getModel().getValue(KEY_DATE_TIME);
        return String.format("%s('%s')", getFuncId(), dateTimeString);
    }

}
