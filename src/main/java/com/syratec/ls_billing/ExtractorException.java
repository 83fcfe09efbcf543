/*
 * Checked exception with a message and an optional cause, thrown by HostList.get and rethrown by
 * ExportTask.runTask.
 */
package com.syratec.ls_billing;

/**
 * An exception class for the extractor service
 */

public class ExtractorException extends Exception {
	private static final long serialVersionUID = -2306247872479827855L;

	public ExtractorException(String errorMessage) {
		super(errorMessage);
	}

	public ExtractorException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}
}
