// Stand-in for the platform's mobile list plug-in base.
package kd.bos.list.plugin;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {
}
