package kd.bos.designer;

import kd.bos.form.control.events.CreateUIElemntListener;

/**
 * Element listener of the exchange-rate group controls of the form designer.
 */
public class ExchangeRateGroupCreateUIElemntListener implements CreateUIElemntListener {
}
