// Stand-in for the platform's app metadata: its name.
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractMetadata;

public class AppMetadata extends AbstractMetadata {
}
