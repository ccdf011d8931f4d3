/*
 * Holds a fixed catalogue of seven sample items, built once when the class loads; each item goes
 * into the ordered list and is indexed by id in the map, and toString supplies the label for
 * display.
 */
package com.melbetia.access.android.fragmenttest.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemCatalog {

  public static List items = new ArrayList();
  public static Map itemsById = new HashMap();

  static {
    register(new Item("1","Item 1"));
    register(new Item("2","Item 2"));
    register(new Item("3","Item 3"));
    register(new Item("4","Item 4"));
    register(new Item("5","Item 5"));
    register(new Item("6","Item 6"));
    register(new Item("7","Item 7"));

  }

  private static void register(Item item) {
    items.add(item);
    // A repeated id would leave both items in the list, while the map kept only the later one.
    itemsById.put(item.itemId, item);

  }

  public static class Item {
    public String itemId;
    public String label;

    public Item(String itemId, String label) {
      this.itemId = itemId;
      this.label = label;
    }

    public String toString() {
      return label;
    }
  }
}
