/*
 * Writes sequence features through one shared instance bound to whatever database
 * AppContext.itsDatabase currently holds. getInstance hands out that instance and rebuilds it once
 * the application's database object has changed. addFeatures passes each list entry to addFeature,
 * which first tries an UPDATE keyed on sequence and feature number and falls back to an INSERT
 * when no row matched. Both statements bind the same five value columns through setValues, so
 * placeholders 1..5 must keep the same column order in both SQL texts.
 */
package com.braderen.oligoproject.general.db;

import com.braderen.common.database.Database;
import com.braderen.common.sequence.data.Feature;
import com.braderen.oligoproject.app.AppContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Stores sequence features in the project database (AppContext.itsDatabase). A feature is keyed
 * by its sequence and feature numbers, so storing it again replaces the stored row.
 */
public class DataAccess {

	private static DataAccess instance;

	private Database database;

	private DataAccess(Database database) {
		this.database = database;
	}

	public static synchronized DataAccess getInstance() {
		// Compares by identity, so assigning a new Database object to AppContext.itsDatabase
		// yields a fresh instance bound to it.
		if (instance == null || instance.database != AppContext.itsDatabase) {
			instance = new DataAccess(AppContext.itsDatabase);
		}
		return instance;
	}

	public void addFeatures(List features) throws SQLException {
		for (int i = 0; i < features.size(); i++) {
			addFeature((Feature) features.get(i));
		}
	}

	public void addFeature(Feature feature) throws SQLException {
		PreparedStatement update = database.getConnection().prepareStatement(
				"UPDATE FEATURE SET FEATURE_TYPE = ?, START_POS = ?, END_POS = ?, LOCATION = ?, QUALIFIERS = ? WHERE SEQ_NO = ? AND FEATURE_NO = ?");
		try {
			setValues(update, feature);
			update.setInt(6, feature.getSeqNo());
			update.setInt(7, feature.getFeatureNo());
			// A count of zero means no row has these keys yet; control then falls through to the
			// insert, after the finally block has closed the update statement.
			if (update.executeUpdate() > 0) {
				return;
			}
		} finally {
			update.close();
		}
		PreparedStatement insert = database.getConnection().prepareStatement(
				"INSERT INTO FEATURE (FEATURE_TYPE, START_POS, END_POS, LOCATION, QUALIFIERS, SEQ_NO, FEATURE_NO) VALUES (?, ?, ?, ?, ?, ?, ?)");
		try {
			setValues(insert, feature);
			insert.setInt(6, feature.getSeqNo());
			insert.setInt(7, feature.getFeatureNo());
			insert.executeUpdate();
		} finally {
			insert.close();
		}
	}

	private void setValues(PreparedStatement statement, Feature feature) throws SQLException {
		statement.setString(1, feature.getFeatureType());
		statement.setInt(2, feature.getStartPos());
		statement.setInt(3, feature.getEndPos());
		statement.setString(4, feature.getLocationDescription());
		// Qualifiers are stored as their toString text.
		statement.setString(5, feature.getQualifiers().toString());
	}
}
