package com.braderen.common.general.data;

/**
 * Cancel flag that a long-running reader polls between records.
 */
public interface CancelToken {

	public boolean isIntrupted();
}
