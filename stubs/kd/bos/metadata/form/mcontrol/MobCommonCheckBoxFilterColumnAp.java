// Stand-in for the platform's mobile check-box filter column.
package kd.bos.metadata.form.mcontrol;

public class MobCommonCheckBoxFilterColumnAp extends MobCommonFilterColumnAp {
}
