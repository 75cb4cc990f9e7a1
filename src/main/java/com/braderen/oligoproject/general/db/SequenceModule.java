package com.braderen.oligoproject.general.db;

import com.braderen.common.database.Database;
import com.braderen.common.sequence.data.SequenceRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Sequence store on the project database: records are numbered in the order they are stored.
 */
public class SequenceModule {

	private Database database;

	public SequenceModule(Database database) {
		this.database = database;
	}

	/**
	 * The id the next stored record gets; a reader numbers its records' features from it.
	 */
	public int getCurrentSequenceId() throws SQLException {
		ResultSet rs = database.getConnection().createStatement().executeQuery(
				"SELECT MAX(ID) FROM SEQUENCE_RECORD");
		try {
			rs.next();
			return rs.getInt(1) + 1;
		} finally {
			rs.close();
		}
	}

	/**
	 * Stores the record under the next id and gives the record that id.
	 */
	public void addSequence(SequenceRecord record) throws SQLException {
		int id = getCurrentSequenceId();
		PreparedStatement insert = database.getConnection().prepareStatement(
				"INSERT INTO SEQUENCE_RECORD (ID, ACCESSION_NO, DEFINITION, BASES) VALUES (?, ?, ?, ?)");
		try {
			insert.setInt(1, id);
			insert.setString(2, record.getAccessionNo());
			insert.setString(3, record.getDefinition());
			insert.setString(4, record.getSequence().toString());
			insert.executeUpdate();
		} finally {
			insert.close();
		}
		record.setSeqNo(id);
	}

	public String getAccessionNo(int id) throws SQLException {
		return readColumn("ACCESSION_NO", id);
	}

	public String getSequence(int id) throws SQLException {
		return readColumn("BASES", id);
	}

	private String readColumn(String column, int id) throws SQLException {
		PreparedStatement query = database.getConnection().prepareStatement(
				"SELECT " + column + " FROM SEQUENCE_RECORD WHERE ID = ?");
		try {
			query.setInt(1, id);
			ResultSet rs = query.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			query.close();
		}
	}
}
