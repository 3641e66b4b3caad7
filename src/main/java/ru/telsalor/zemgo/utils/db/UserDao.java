/*
 * Reads and writes User rows through ORMLite, filtering mostly on the userId column and on
 * idMainUser. setUsers stamps rows with a type through User.setUserType and with idMainUser set to
 * the userId of Utils.getUser(). getUserByType reads them back by flag columns and that same
 * idMainUser. Each lookup reads the current-user value at call time.
 */
package ru.telsalor.zemgo.utils.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class UserDao extends BaseDaoImpl<User, Integer> {

	protected UserDao(ConnectionSource connectionSource, Class<User> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Returns every User row, with no filter on idMainUser or type.
	 */
	public List<User> getAllLastMessage() throws SQLException {
		return queryForAll();
	}

	public User getUserById(String userId) throws SQLException {
		QueryBuilder<User, Integer> queryBuilder = queryBuilder();

		queryBuilder.where().eq("userId", userId);

		PreparedQuery<User> preparedQuery = queryBuilder.prepare();
		// get(0) throws IndexOutOfBoundsException when no row has this userId; when several rows
		// match, the first one returned is used.
		return query(preparedQuery).get(0);
	}
	
	/**
	 * Matches the userId column, not incrementId, and limits the result to rows owned by the
	 * current main user.
	 */
	public User getUserByIncrementId(String userId) throws SQLException {
		QueryBuilder<User, Integer> queryBuilder = queryBuilder();

		queryBuilder.where().eq("userId", userId).and().eq("idMainUser", Utils.getUser().userId);

		PreparedQuery<User> preparedQuery = queryBuilder.prepare();
		return query(preparedQuery).get(0);
	}
	
	/**
	 * Looks up the row whose incrementId equals the id saved in Prefs.
	 */
	public User getMyUser() throws SQLException {
		QueryBuilder<User, Integer> queryBuilder = queryBuilder();

		queryBuilder.where().eq("incrementId", Prefs.getUserID());

		PreparedQuery<User> preparedQuery = queryBuilder.prepare();
		List<User> users = query(preparedQuery);
		// Returns null instead of throwing when no row matches.
		return users.size()==0?null:users.get(0);
	}
	
	/**
	 * Codes other than 31, 33 and 34 add no where clause, so every row is returned; for example,
	 * type 0 gives the same rows as queryForAll.
	 */
	public List<User> getUserByType(int type) throws SQLException {
		QueryBuilder<User, Integer> queryBuilder = queryBuilder();

		// Type codes: 31 - liked by me, 33 - visitors, 34 - mutual likes
		switch (type) {
			
			case 31:
				queryBuilder.where().eq("typeILike", true).and().eq("idMainUser", Utils.getUser().userId);
				break;
				
			case 33:
				queryBuilder.where().eq("typeVisitor", true).and().eq("idMainUser", Utils.getUser().userId);
				break;
				
			case 34:
				queryBuilder.where().eq("typeMut", true).and().eq("idMainUser", Utils.getUser().userId);
				break;		
				
			default:
				break;
		}
		
		PreparedQuery<User> preparedQuery = queryBuilder.prepare();
		return query(preparedQuery);
	}
	
	/**
	 * Stamps each incoming user with type and the current main user id, then saves it with
	 * createOrUpdate. Stored rows with the same userId are first updated the same way. An
	 * SQLException stops processing and is not passed to the caller.
	 */
	public void setUsers(List<User> listUsers, int type){
		try {
			// Stored rows are read once before the loop, so rows created during this call are not
			// in this snapshot.
			List<User> users = queryForAll();
			for(User u: listUsers){
				for(User s: users){
					if(s.userId.equals(u.userId)){
						s.setUserType(type);
						s.idMainUser = Utils.getUser().userId;
						update(s);
					}
				}
				u.setUserType(type);
				u.idMainUser = Utils.getUser().userId;
				createOrUpdate(u);
			}
		} catch (SQLException e) {

		}
	}
	

	/**
	 * Deletes user when some stored row equals it and that row's canDelete() is true; an
	 * SQLException ends the scan and no error is reported.
	 */
	public void deleteUserMessage(User user){
		try {
			List<User> users = queryForAll();
			for(User s: users){
				if(s.equals(user) && s.canDelete()){
					delete(user);
				}
			}
		} catch (SQLException e) {

		}
	}
}
