/*
 * Holds a shared album as an ordered list of album items, together with the album's ID. It adds
 * lookup by item ID and bulk removal by item ID on top of the list.
 */
package com.valrenex.tokknox.gallery.robospice.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SharedAlbum extends ArrayList<SharedAlbumItem> {

  private static final long serialVersionUID = 1L;
  /**
   * This is the album ID, set by the loader. It is separate from the IDs of the items in the list.
   */
  private String id;

  public SharedAlbum() {
    // Do nothing
  }

  public SharedAlbum(int initialCapacity) {
    super(initialCapacity);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Returns how many items were removed. An empty collection returns 0, and a null collection
   * throws. Matching uses the collection's own contains, so it is case-sensitive for ordinary
   * string sets. For items [a, b, c] and IDs {b, x}, only b is collected, and the method returns
   * 1.
   */
  public int removeItemsWithIds(Collection<String> itemIds) {
    if (itemIds == null) {
      throw new IllegalArgumentException("Must supply the IDs");
    }
    if (itemIds.size() == 0) {
      return 0;
    }

    List<SharedAlbumItem> items = null;
    for(SharedAlbumItem item: this) {
      if (itemIds.contains(item.id)) {
        if (items == null) {
          items = new LinkedList<>();
        }
        items.add(item);
        // The scan stops once it has collected as many items as there were IDs, which saves the
        // rest of the walk when all of them are found early.
        if (items.size() >= itemIds.size()) {
          break;
        }
      }
    }

    int removeCount = 0;
    if (items != null) {
      // Removes the collected items all at once after the loop, because the loop iterates over
      // this list and must not change it.
      removeAll(items);
      removeCount = items.size();
    }
    return removeCount;
  }

  /**
   * Returns the position of the first item whose ID equals itemId, ignoring case, or -1 when there
   * is none.
   */
  public int indexOfItemWithId(String itemId) {
    if (itemId == null) {
      throw new IllegalArgumentException("Must supply the ID of the item");
    }

    int index = 0;
    boolean found = false;
    int count = size();
    while (!found && index < count) {
      if (StringUtils.equalsIgnoreCase(get(index).id, itemId)) {
        found = true;
      } else {
        index++;
      }
    }
    return !found ? -1 : index;
  }
}
