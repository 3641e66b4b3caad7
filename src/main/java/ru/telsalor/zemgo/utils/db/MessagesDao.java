/*
 * ORMLite DAO for MessagesBean.Message whose one query method returns every stored row.
 */
package ru.telsalor.zemgo.utils.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.telsalor.zemgo.utils.gson_objects.MessagesBean;

public class MessagesDao extends BaseDaoImpl<MessagesBean.Message, Integer> {
	
	protected MessagesDao(ConnectionSource connectionSource,
			Class<MessagesBean.Message> dataClass) throws SQLException {
		super(connectionSource, dataClass);

	}

	public List<MessagesBean.Message> getAllLastMessage() throws SQLException {
		return queryForAll();
	}
}
