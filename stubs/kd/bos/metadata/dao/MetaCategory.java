// Stand-in for the platform's metadata category: form (layouts and print templates) or entity.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
