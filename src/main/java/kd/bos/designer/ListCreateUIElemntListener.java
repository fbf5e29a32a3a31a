package kd.bos.designer;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CreateUIElemntListener;

/**
 * Element listener of the list designers (PC or mobile list, and query lists).
 */
public class ListCreateUIElemntListener implements CreateUIElemntListener {

	private final IFormView view;

	/**
	 * False until setMobList is called.
	 */
	private boolean mobList;

	public ListCreateUIElemntListener(IFormView view) {
		this.view = view;
	}

	public void setMobList(boolean mobList) {
		this.mobList = mobList;
	}
}
