/*
 * Contract for something that supplies a DataRow data set and reports through isReady whether that
 * set can be fetched.
 */
package com.braderen.common.general.utility;

import com.braderen.common.general.data.DataRow;

public interface DataSource {

	public DataRow getDataSet();
	public boolean isReady();

}
