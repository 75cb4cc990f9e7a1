package com.braderen.common.general.exception;

/**
 * Thrown by the file readers when a file is not in the format they read.
 */
public class InvalidFileException extends Exception {

	public InvalidFileException() {
		super();
	}

	public InvalidFileException(String message) {
		super(message);
	}
}
