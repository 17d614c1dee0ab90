/*
 * Holds the organisation-wide alert group alongside a list of further alert groups.
 */
package com.valrenex.firsttouch.alerts.robospice;

import com.valrenex.tokknox.users.model.Group;

import java.util.Collections;
import java.util.List;

public class AlertGroupsInfo {

	private Group orgAlertGroup;
	private List<Group> alertGroups;

	public AlertGroupsInfo(Group orgAlertGroup, List<Group> alertGroups) {
		this.orgAlertGroup = orgAlertGroup;
		this.alertGroups = alertGroups;
	}

	public Group getOrgAlertGroup() {
		return orgAlertGroup;
	}

	/**
	 * Returns an empty list instead of null so callers can iterate without a check. A non-null
	 * list is returned as is, not copied.
	 */
	public List<Group> getAlertGroups() {
		return alertGroups != null ? alertGroups : Collections.<Group>emptyList();
	}
}
