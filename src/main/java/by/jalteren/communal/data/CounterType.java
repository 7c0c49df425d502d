/*
 * Kinds of meter, each with an id equal to its declaration position, which getById relies on; ids
 * outside 0 to 5 throw.
 */
package by.jalteren.communal.data;

public enum CounterType {
  GAS(0),

  ELICTRICITY(1),

  WATER(2),

  COLDWATER(3),

  HOTWATER(4),

  OTHER(5);

  private final int id;

  private CounterType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public static CounterType getById(int id) {
    return values()[id];
  }
}
