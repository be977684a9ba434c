/*
 * DACException that carries the names of missing classes. The single-name constructor also uses
 * the name as the message. The list constructor copies the list and sets no message.
 */
package org.garrorex;

import java.util.ArrayList;
import java.util.List;

public class MissingClassException extends DACException {
	private List<String> missingClasses;

	public MissingClassException(final String missingClass) {
		super(missingClass);
		missingClasses = new ArrayList<String>();
		missingClasses.add(missingClass);
	}
	
	public MissingClassException(final List<String> missingClasses) {
		this.missingClasses = new ArrayList<String>(missingClasses);
	}

	public List<String> getMissingClasses() {
		return missingClasses;
	}
}
