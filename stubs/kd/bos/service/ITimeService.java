// Stand-in for the platform's time service that a view hands to a filter builder; nothing is called on it here.
package kd.bos.service;

public interface ITimeService {
}
