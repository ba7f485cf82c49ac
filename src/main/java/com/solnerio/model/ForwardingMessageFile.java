package com.solnerio.model;

import java.io.File;
import java.io.Serializable;

/**
 * user to indict the file is a forwarding file
 *
 */
public class ForwardingMessageFile extends File implements Serializable {
	/**
	 * Marker type so code can tell a forwarded message file from an ordinary File by type.
	 */
	private static final long serialVersionUID = 5355434051040944238L;

	/**
	 * Constructs a file instance whose filename is the given one.
	 * 
	 * @param path
	 *            path of the file
	 */
	public ForwardingMessageFile(String path) {
		super(path);
	}

}
