/*
 * Converts between Priority constants and the numbers 0, 1 and 2 in both directions. A static
 * initializer fills the forward map, then builds the reverse SparseArray from it.
 */
package priority;

import model.Priority;

import android.util.SparseArray;

import java.util.HashMap;

public final class PriorityMapping {
  private static SparseArray<Priority> valueToPriority;
  private static HashMap<Priority, Integer> priorityToValue;
  
  /**
   * Throws for null or any Priority missing from the map.
   */
  public static int getValue(Priority p_priority) {
    Integer v_value = priorityToValue.get(p_priority);
    if (v_value != null) {
      return v_value;
    }
    throw new IllegalStateException("PriorityMapping is missing known Priority value "+p_priority);
  }
  
  /**
   * Throws for any value other than 0, 1 or 2.
   */
  public static Priority getPriority(int p_value) {
    Priority v_priority = valueToPriority.get(p_value);
    if (v_priority != null) {
      return v_priority;
    }
    throw new IllegalArgumentException("Unknown Priority for value "+p_value);
  }
  
  static {
	valueToPriority = new SparseArray<Priority>();
	priorityToValue = new HashMap<Priority, Integer>();
	priorityToValue.put(Priority.DEFAULT, 0);
	priorityToValue.put(Priority.VERY_LOW, 1);
    priorityToValue.put(Priority.HIGHEST, 2);
    // HashMap order is not sorted; SparseArray.append falls back to a normal put when a key
    // arrives out of order.
    for (Priority priority: priorityToValue.keySet()) {
      valueToPriority.append(priorityToValue.get(priority), priority);
    }
  }
}
