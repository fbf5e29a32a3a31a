package kd.bos.designer.dao;

/**
 * The folder of a sub-system's metadata library, where exported metadata files are written.
 */
public class LibAddress {

	/**
	 * Kept as given and possibly blank; nothing checks that the folder exists.
	 */
	private final String libAddress;

	public LibAddress(String libAddress) {
		this.libAddress = libAddress;
	}

	public String getLibAddress() {
		return libAddress;
	}
}
