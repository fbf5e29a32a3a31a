// Stand-in for the platform's root control of a mobile list.
package kd.bos.metadata.list;

import kd.bos.metadata.form.FormAp;

public class MobileListAp extends FormAp {
}
