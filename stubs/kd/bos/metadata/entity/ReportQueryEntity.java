// Stand-in for the platform's query entity of a report data source.
package kd.bos.metadata.entity;

public class ReportQueryEntity extends QueryEntity {
}
