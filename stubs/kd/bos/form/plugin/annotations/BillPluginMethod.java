// Stand-in for the platform's marker of a dynamic plug-in event method: whether it takes a run condition.
package kd.bos.form.plugin.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BillPluginMethod {
    boolean isSupportConditionValid() default false;
}
