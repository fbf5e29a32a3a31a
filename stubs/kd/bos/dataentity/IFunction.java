// Stand-in for the platform's function type: one argument to one result.
package kd.bos.dataentity;

public interface IFunction<T, R> {
    R apply(T t);
}
