// Stand-in for the platform's event after entry rows were deleted.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
