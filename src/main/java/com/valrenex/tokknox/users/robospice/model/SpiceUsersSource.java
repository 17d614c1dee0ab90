/*
 * Loads users, single users, groups and single groups for listeners through a RoboSpice
 * SpiceManager, reporting each outcome through the notify methods inherited from BaseUsersSource.
 * Each load either reads the RoboSpice cache alone (fromCache true) or runs a network request
 * wrapped in a CachedSpiceRequest that stores its result under the same key a later cache read
 * uses. Lists use fixed keys, and single users and groups are keyed by their ID or email. start
 * must run before any load so the manager is bound to a context, and stop ends that binding.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.users.model.BaseUsersSource;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.GetGroupRequest;
import com.valrenex.tokknox.users.robospice.request.GetGroupsRequest;
import com.valrenex.tokknox.users.robospice.request.GetOrgUsersRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserRequest;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class SpiceUsersSource extends BaseUsersSource {

	private final static String CACHE_KEY_USERS_LIST = "UsersList";
	private final static String CACHE_KEY_GROUPS_LIST = "GroupsList";
	
	/**
	 * Created with the UserApiService class and not started until start is called with the
	 * application context.
	 */
	private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
	/**
	 * One stateless listener serves every users-list load, since the list key never varies.
	 */
	private UsersListRequestListener usersListReqListener = new UsersListRequestListener();
	private GroupsListRequestListener groupsListReqListener = new GroupsListRequestListener();
	
	private Context context;
	/**
	 * Maximum age passed to every cache-only read; it starts at 0 until setCacheExpiryDuration
	 * changes it.
	 */
	private long cacheExpiry = 0L;
	
	
	public SpiceUsersSource(@NonNull Context context) {
		this.context = context.getApplicationContext();
	}

	public void start() {
		spiceMgr.start(context);
	}
	
	public void stop() {
		spiceMgr.shouldStop();
	}
	
	/**
	 * Accepts any positive period and the two special values 0 and -1; for example -5 throws
	 * IllegalArgumentException and leaves the previous value.
	 */
	public void setCacheExpiryDuration(long milliseconds) {
		if (milliseconds > 0				||		// a period
			0L == milliseconds ||
			-1L == milliseconds)
			cacheExpiry = milliseconds;
		else
			throw new IllegalArgumentException("Argument out of range");
	}
	
	@Override
	public void load() {
		load(false);
	}

	@Override
	public void load(boolean fromCache) {
		if (fromCache)
			spiceMgr.getFromCache(UsersList.class, CACHE_KEY_USERS_LIST, 
					cacheExpiry, usersListReqListener);
		else {
			GetOrgUsersRequest req = new GetOrgUsersRequest(context);
			
			// The -1 expiry and the dirty-cache flag apply to the network path; the network result
			// is stored under CACHE_KEY_USERS_LIST, which is what load(true) later reads.
			CachedSpiceRequest<UsersList> cachedReq = new CachedSpiceRequest<UsersList>(
					req, CACHE_KEY_USERS_LIST, -1L);
			cachedReq.setAcceptingDirtyCache(true);
			
			spiceMgr.execute(cachedReq, usersListReqListener);
		}
	}

	@Override
	public void load(@NonNull String userId) {
		load(userId, false);
	}

	@Override
	public void load(@NonNull String userId, boolean fromCache) {
		// The user is cached under its ID, so a user fetched by ID is found in the cache only by
		// this method and not by loadByEmail.
		if (fromCache)
			spiceMgr.getFromCache(User.class, userId, cacheExpiry, 
					new UserRequestListener(userId, null));
		else {
			GetUserRequest req = GetUserRequest.byUserId(context, userId);
			
			CachedSpiceRequest<User> cachedReq = new CachedSpiceRequest<User>(
					req, userId, -1L);
			cachedReq.setAcceptingDirtyCache(true);
			
			spiceMgr.execute(cachedReq, new UserRequestListener(userId, null));
		}
	}

	@Override
	public void loadByEmail(@NonNull String email, boolean fromCache) {
		// The email is the cache key here, so the same user can sit in the cache twice, once under
		// its ID and once under its email.
		if (fromCache)
			spiceMgr.getFromCache(User.class, email, cacheExpiry, 
					new UserRequestListener(null, email));
		else {
			GetUserRequest req = GetUserRequest.byEmail(context, email);
			
			CachedSpiceRequest<User> cachedReq = new CachedSpiceRequest<User>(
					req, email, -1L);
			cachedReq.setAcceptingDirtyCache(true);
			
			spiceMgr.execute(cachedReq, new UserRequestListener(null, email));
		}
	}

	@Override
	public void loadGroups() {
		loadGroups(false);
	}
	
	@Override
	public void loadGroups(boolean fromCache) {
		if (fromCache)
			spiceMgr.getFromCache(GroupsList.class, CACHE_KEY_GROUPS_LIST, 
					cacheExpiry, groupsListReqListener);
		else {
			// The groups request takes the session current at call time.
			GetGroupsRequest req = new GetGroupsRequest(context, Session.getCurrent());
			
			CachedSpiceRequest<GroupsList> cachedReq = new CachedSpiceRequest<GroupsList>(
					req, CACHE_KEY_GROUPS_LIST, -1L);
			cachedReq.setAcceptingDirtyCache(true);
			
			spiceMgr.execute(cachedReq, groupsListReqListener);
		}
	}

	@Override
	public void loadGroup(@NonNull String groupId) {
		loadGroup(groupId, false);
	}

	@Override
	public void loadGroup(@NonNull String groupId, boolean fromCache) {
		if (fromCache)
			spiceMgr.getFromCache(Group.class, groupId, cacheExpiry, 
					new GroupRequestListener(groupId));
		else {
			GetGroupRequest req = new GetGroupRequest(context, groupId);
			
			CachedSpiceRequest<Group> cachedReq = new CachedSpiceRequest<Group>(
					req, groupId, -1L);
			cachedReq.setAcceptingDirtyCache(true);
			
			spiceMgr.execute(cachedReq, new GroupRequestListener(groupId));
		}
	}
	
	@Override
	public void removeUserCache(@NonNull String userId) {
		// Only the entry keyed by the user ID is removed; a copy cached under the user's email
		// stays.
		Future<?> future = spiceMgr.removeDataFromCache(User.class, userId);
		try {
			// Blocks the caller for up to one second; a timeout or any other failure is only
			// printed, so the method returns either way.
			future.get(1, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	private class UsersListRequestListener implements RequestListener<UsersList> {

		@Override
		public void onRequestFailure(SpiceException e) {
			// The failure is reported even when the exception is null.
			if (e != null)
				e.printStackTrace();

			// Called even when e is null, as for the groups list.
			notifyUsersFailedToLoad(e);
		}

		@Override
		public void onRequestSuccess(UsersList result) {
			// A null result comes from a cache read that found nothing and is reported as a cache
			// miss, not a failure.
			if (result != null)
				notifyUsersLoaded(result);
			else
				notifyUsersNotFoundInCache();
		}
		
	}

	private class GroupsListRequestListener implements RequestListener<GroupsList> {

		@Override
		public void onRequestFailure(SpiceException e) {
			if (e != null)
				e.printStackTrace();
			
			notifyGroupsFailedToLoad(e);
		}

		@Override
		public void onRequestSuccess(GroupsList result) {
			if (result != null)
				notifyGroupsLoaded(result);
			else
				notifyGroupsNotFoundInCache();
		}
		
	}
	
	/**
	 * Carries the key of one lookup; the callers in this class set exactly one of userId or email
	 * and leave the other null.
	 */
	private class UserRequestListener implements RequestListener<User> {

		private String userId;
		private String email;
		
		public UserRequestListener(String userId, String email) {
			this.userId = userId;
			this.email = email;
		}
		
		@Override
		public void onRequestFailure(SpiceException e) {
			if (e != null)
				e.printStackTrace();
			
			// For single users any failure is reported as not found, never as a failed load.
			if (userId != null)
				notifyUserNotFound(userId);
			else if (email != null)
				notifyUserNotFoundByEmail(email);
		}

		@Override
		public void onRequestSuccess(User result) {
			if (result != null)
				notifyUserLoaded(result);
			else {
				if (userId != null)
					notifyUserNotFoundInCache(userId);
				else if (email != null)
					notifyUserNotFoundInCacheByEmail(email);				
			}
		}
		
	}
	
	private class GroupRequestListener implements RequestListener<Group> {

		private String groupId;
		
		public GroupRequestListener(String groupId) {
			this.groupId = groupId;
		}
		
		@Override
		public void onRequestFailure(SpiceException e) {
			// Only a server error whose message is exactly "Group not found", ignoring case, is
			// reported as not found; any other failure is reported as a failure.
			if (e != null) {
				e.printStackTrace();
				
				// RoboSpice wraps the exception thrown by the request, such as the
				// TokKnoxApiException from GetGroupRequest, so the server's message is read from
				// the cause.
				Throwable cause = e.getCause();
				if (cause != null && cause instanceof TokKnoxApiException) {
					String errorMsg = ((TokKnoxApiException) cause).getErrorMessage();
					if (StringUtils.equalsIgnoreCase("Group not found", errorMsg)) {
						notifyGroupNotFound(groupId);
						return;
					}
				}
			}
			notifyGroupFailedToLoad(groupId, e);
		}

		@Override
		public void onRequestSuccess(Group result) {
			if (result != null)
				notifyGroupLoaded(result);
			else
				notifyGroupNotFoundInCache(groupId);
		}
		
	}
	
}
