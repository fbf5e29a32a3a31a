// Stand-in for the platform's operation parameter base: the settings object of one operation.
package kd.bos.metadata.entity.operation;

public abstract class AbstractOpParameter extends OperationParameter {
}
