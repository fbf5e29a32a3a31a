// Stand-in for the platform's operation parameter: the settings object of one operation, whose fields are serialized.
package kd.bos.metadata.entity.operation;

public abstract class OperationParameter {
}
