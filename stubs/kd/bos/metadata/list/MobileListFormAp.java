// Stand-in for the platform's root control of a mobile list form (the type the list validator gives mobile list metadata).
package kd.bos.metadata.list;

import kd.bos.metadata.form.MobileFormAp;

public class MobileListFormAp extends MobileFormAp {
}
