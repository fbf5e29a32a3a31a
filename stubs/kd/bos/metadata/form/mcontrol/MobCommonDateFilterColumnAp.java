// Stand-in for the platform's mobile date filter column.
package kd.bos.metadata.form.mcontrol;

public class MobCommonDateFilterColumnAp extends MobCommonFilterColumnAp {
}
