// Stand-in for the platform's mobile basedata filter column.
package kd.bos.metadata.form.mcontrol;

public class MobCommonBaseDataFilterColumnAp extends MobCommonFilterColumnAp {
}
