// Stand-in for the platform's kinds of concurrency scenes.
package kd.bos.limiter.constant;

public enum SceneType {
    REPORT, EXPORT, IMPORT
}
