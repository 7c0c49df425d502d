package by.jalteren.communal.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One reading of a counter. A new Value has a null date, which is how an "empty" Value (no
 * reading found) is told apart.
 */
public class Value implements Serializable {
  private static final long serialVersionUID = 1L;

  private int id;
  private int idCounter;
  private Date date;
  private double value;
  private double diff;
  private double sum;
  private String comment;
  private int tariff;
  /**
   * Time of payment in ms; 0 means unpaid.
   */
  private long paid;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getIdCounter() {
    return idCounter;
  }

  public void setIdCounter(int idCounter) {
    this.idCounter = idCounter;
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

  public double getSum() {
    return sum;
  }

  public void setSum(double sum) {
    this.sum = sum;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public int getTariff() {
    return tariff;
  }

  public void setTariff(int tariff) {
    this.tariff = tariff;
  }

  public long getPaid() {
    return paid;
  }

  public void setPaid(long paid) {
    this.paid = paid;
  }
}
