// Stand-in for the platform's sub-entry of an entry.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
