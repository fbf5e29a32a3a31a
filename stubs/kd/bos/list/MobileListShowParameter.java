// Stand-in for the platform's show parameter of a mobile list.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
