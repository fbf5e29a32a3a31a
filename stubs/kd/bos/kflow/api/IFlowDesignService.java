// Stand-in for the platform's flow design service.
package kd.bos.kflow.api;

public interface IFlowDesignService {
    String genReferenceId();
}
