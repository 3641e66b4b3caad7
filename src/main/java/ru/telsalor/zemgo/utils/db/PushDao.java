/*
 * ORMLite DAO for stored PushBodyBean rows, filtered by the toMongoId column and, for some
 * methods, also by type. Each method builds and runs its own query.
 */
package ru.telsalor.zemgo.utils.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.telsalor.zemgo.utils.gson_objects.PushBodyBean;

public class PushDao extends BaseDaoImpl<PushBodyBean, Integer> {

	protected PushDao(ConnectionSource connectionSource,
			Class<PushBodyBean> dataClass) throws SQLException {
		super(connectionSource, dataClass);

	}
	public List<PushBodyBean> getAllPushes(String userId) throws SQLException {
		QueryBuilder<PushBodyBean, Integer> queryBuilder = queryBuilder();
		queryBuilder.where().eq("toMongoId", userId);
	    PreparedQuery<PushBodyBean> preparedQuery = queryBuilder.prepare();
	    return query(preparedQuery);
	}
	/**
	 * Loads every matching row and returns the list size, so the cost grows with the number of
	 * pushes.
	 */
	public int getCountByType(String type, String userId) throws SQLException{
		QueryBuilder<PushBodyBean, Integer> queryBuilder = queryBuilder();
		queryBuilder.where().eq("type", type).and().eq("toMongoId", userId);
	    PreparedQuery<PushBodyBean> preparedQuery = queryBuilder.prepare();
	    List<PushBodyBean> pushes = query(preparedQuery);
	      return pushes.size();
	}
	public List<PushBodyBean> getPushesByType(String type, String userId) throws SQLException{
		QueryBuilder<PushBodyBean, Integer> queryBuilder = queryBuilder();
		queryBuilder.where().eq("type", type).and().eq("toMongoId", userId);
	    PreparedQuery<PushBodyBean> preparedQuery = queryBuilder.prepare();
	    return query(preparedQuery);
	}
	public PushBodyBean getLastPush(String userId) throws SQLException{
		QueryBuilder<PushBodyBean, Integer> queryBuilder = queryBuilder();
	      queryBuilder.where().eq("toMongoId", userId);
	      PreparedQuery<PushBodyBean> preparedQuery = queryBuilder.prepare();
	      List<PushBodyBean> pushes = query(preparedQuery);
	      // The query has no ordering, so "last" is the last row in the order returned; with no
	      // matches get(-1) throws IndexOutOfBoundsException, so callers need at least one push
	      // for the user.
	      return pushes.get(pushes.size()-1);
	}
}
