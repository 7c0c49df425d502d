package by.jalteren.communal.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A counter row: its settings plus a copy of its latest reading (date, value, diff, sum, paid).
 * counterType is a CounterType id or an icon index, or else an ARGB colour.
 */
public class Counter implements Serializable {
  private static final long serialVersionUID = 1L;

  private int id;
  private int counterType;
  private String name;
  private Date date;
  private double value;
  private double diff;
  private int tariff;
  private String unit;
  private double sum;
  private int decimal;
  private String comment;
  private boolean useComments;
  /**
   * Time of payment in ms; 0 means unpaid.
   */
  private long paid;
  private double readingMultiplier;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getCounterType() {
    return counterType;
  }

  public void setCounterType(int counterType) {
    this.counterType = counterType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public double getDiff() {
    return diff;
  }

  public void setDiff(double diff) {
    this.diff = diff;
  }

  public int getTariff() {
    return tariff;
  }

  public void setTariff(int tariff) {
    this.tariff = tariff;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public double getSum() {
    return sum;
  }

  public void setSum(double sum) {
    this.sum = sum;
  }

  public int getDecimal() {
    return decimal;
  }

  public void setDecimal(int decimal) {
    this.decimal = decimal;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public boolean isUseComments() {
    return useComments;
  }

  public void setUseComments(boolean useComments) {
    this.useComments = useComments;
  }

  public long getPaid() {
    return paid;
  }

  public void setPaid(long paid) {
    this.paid = paid;
  }

  public double getReadingMultiplier() {
    return readingMultiplier;
  }

  public void setReadingMultiplier(double readingMultiplier) {
    this.readingMultiplier = readingMultiplier;
  }
}
