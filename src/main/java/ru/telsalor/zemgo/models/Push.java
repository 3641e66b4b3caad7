/*
 * Keeps static, process-wide unread counters for six categories and a list of received push
 * bodies. setPushes overwrites all six counters from a server count response, and clearPushByType
 * lowers them; both then call MainBarView.updatePushes so the bar shows the new totals. The
 * getters either add counters together or pick one by PushType.
 */
package ru.telsalor.zemgo.models;

import java.util.ArrayList;
import java.util.List;

import ru.telsalor.zemgo.utils.gson_objects.CountPushesBean;
import ru.telsalor.zemgo.utils.gson_objects.PushBodyBean;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class Push {

	/**
	 * Created on the first setPush call and never trimmed; getLastPush returns the most recently
	 * added body, or null while the list is absent or empty.
	 */
	private static List<PushBodyBean> listPushes;
	private static int countFriends = 0;
	private static int countsMessages = 0;
	private static int countILikes = 0;
	private static int countsMutual = 0;
	private static int countVisitors = 0;
	private static int countGifts = 0;
	
	public static void setPush(PushBodyBean push){
		if (listPushes == null) { listPushes = new ArrayList<PushBodyBean>(); }
		listPushes.add(push);
	}
	
	public static void setPushes(CountPushesBean push){
		countFriends = push.response.data.friendsRequests;
		countGifts = push.response.data.gifts;
		countILikes = push.response.data.whoLikesMe;
		countsMessages = push.response.data.unreadedDialogs;
		countsMutual = push.response.data.mutualLikes;
		countVisitors = push.response.data.visitors;
		MainBarView.updatePushes();
	}
	
	/**
	 * Sum of all six counters; for example 2 messages, 1 friend request and 3 likes give 6.
	 */
	public static int getCountPushes(){
		return countFriends + countILikes + countsMessages + countsMutual + countVisitors + countGifts;
	}
	
	/**
	 * Messages and friend requests go down by one per call and stop at zero; likes, visitors,
	 * mutual likes and gifts are reset to zero at once. LUNCH, SETTINGS and ALL_LIKES change
	 * nothing but still refresh the bar.
	 */
	public static void clearPushByType(PushType type){
		switch (type) {
		case MESSAGE:
			if (countsMessages != 0) countsMessages--;
			break;
		case FRIEND_REQUEST:
			if (countFriends != 0 ) countFriends--;
			break;
		case LIKE:
			countILikes = 0;
			break;
		case VISITOR:
			countVisitors = 0;
			break;
		case MUTUAL_LIKE:
			countsMutual = 0;
			break;
		case GIFT:
			countGifts = 0;
			break;
		default:
			break;
		}
		MainBarView.updatePushes();
	}
	
	public static int getPushByType(PushType type){
		int countPushes = 0;
		switch (type) {
		case MESSAGE:
			countPushes = countsMessages;
			break;
		case FRIEND_REQUEST:
			countPushes = countFriends;
			break;
		case LIKE:
			countPushes = countILikes;
			break;
		case VISITOR:
			countPushes = countVisitors;
			break;
		case MUTUAL_LIKE:
			countPushes = countsMutual;
			break;
		case GIFT:
			countPushes = countGifts;
			break;
		// Adds the same three counters as countLikesPushes; LUNCH and SETTINGS fall to the default
		// and return 0.
		case ALL_LIKES:
			countPushes = countILikes + countsMutual + countVisitors;
			break;
		default:
			break;
		}
		return countPushes;
	}
	
	public static PushBodyBean getLastPush(){
		return (listPushes != null && listPushes.size() != 0)? listPushes.get(listPushes.size() - 1) : null;
	}
	
	public static int countLikesPushes(){
		return countILikes + countsMutual + countVisitors;
	}
}
