/*
 * A plain serializable bean for a named group of counters. It holds the member counter ids, three
 * boolean display flags and the unstored totals. No method does more than read or write one field,
 * so nothing keeps these fields consistent with each other.
 */
package by.jalteren.communal.data;

import java.io.Serializable;
import java.util.List;

/**
 * A named set of counters. sum, value, counter, currency and unit are not stored: they are the
 * display totals that GroupsAdapter computes.
 */
public class Group implements Serializable {
  /**
   * Fixed at 1, so data written with Java serialization still reads back after a recompile as long
   * as the fields stay compatible.
   */
  private static final long serialVersionUID = 1L;

  private int id;
  private String name;
  /**
   * The setter keeps the caller's list and the getter returns that same list, so changing it
   * outside changes the group. It is null until it is set.
   */
  private List<Integer> counterIds;
  /**
   * All three flags start as false on a new instance.
   */
  private boolean showValueSum;
  private boolean showTariffSum;
  private boolean showCounterSum;
  private double sum;
  private double value;
  private double counter;
  private String currency;
  private String unit;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Integer> getCounterIds() {
    return counterIds;
  }

  public void setCounterIds(List<Integer> counterIds) {
    this.counterIds = counterIds;
  }

  public boolean isShowValueSum() {
    return showValueSum;
  }

  public void setShowValueSum(boolean showValueSum) {
    this.showValueSum = showValueSum;
  }

  public boolean isShowTariffSum() {
    return showTariffSum;
  }

  public void setShowTariffSum(boolean showTariffSum) {
    this.showTariffSum = showTariffSum;
  }

  public boolean isShowCounterSum() {
    return showCounterSum;
  }

  public void setShowCounterSum(boolean showCounterSum) {
    this.showCounterSum = showCounterSum;
  }

  public double getSum() {
    return sum;
  }

  public void setSum(double sum) {
    this.sum = sum;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public double getCounter() {
    return counter;
  }

  public void setCounter(double counter) {
    this.counter = counter;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }
}
