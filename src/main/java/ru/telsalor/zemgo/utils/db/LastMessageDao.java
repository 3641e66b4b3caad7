/*
 * Queries stored LastMessage rows through ORMLite: all rows, or rows whose type or userId column
 * equals the argument. Instances are created by DBHelper.getLastMessageDao through the protected
 * constructor.
 */
package ru.telsalor.zemgo.utils.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.telsalor.zemgo.utils.gson_objects.LastMessage;

public class LastMessageDao extends BaseDaoImpl<LastMessage, Integer> {

	protected LastMessageDao(ConnectionSource connectionSource,
			Class<LastMessage> dataClass) throws SQLException {
		super(connectionSource, dataClass);

	}

	public List<LastMessage> getAllLastMessage() throws SQLException {
		return queryForAll();
	}
	public List<LastMessage> getLastMessageByType(int type) throws SQLException{
		QueryBuilder<LastMessage, Integer> queryBuilder = queryBuilder();
	      // The column names are matched as given, so they must agree with the LastMessage field
	      // mapping, or prepare throws SQLException.
	      queryBuilder.where().eq("type", type);
	      PreparedQuery<LastMessage> preparedQuery = queryBuilder.prepare();
	      return query(preparedQuery);
	}
	public List<LastMessage> getLastMessageByUserId(String userId) throws SQLException{
		QueryBuilder<LastMessage, Integer> queryBuilder = queryBuilder();
	      queryBuilder.where().eq("userId", userId);
	      PreparedQuery<LastMessage> preparedQuery = queryBuilder.prepare();
	      return query(preparedQuery);
	}
}
