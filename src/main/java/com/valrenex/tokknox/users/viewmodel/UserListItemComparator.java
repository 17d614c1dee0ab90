/*
 * Names a comparator type for ordering user list items, which the factory hands out.
 */
package com.valrenex.tokknox.users.viewmodel;

import java.util.Comparator;

public interface UserListItemComparator extends Comparator<UserListItem> {

}
