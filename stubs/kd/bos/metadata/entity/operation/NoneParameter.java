// Stand-in for the platform's operation parameter: an operation with no settings.
package kd.bos.metadata.entity.operation;

public class NoneParameter extends OperationParameter {
}
