/*
 * A plain serializable bean holding one version of a tariff. Each getter and setter touches a
 * single field and checks nothing. Picking the current version among those sharing a parentId is
 * left to callers, which compare the date fields.
 */
package by.jalteren.communal.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One version of a tariff. Versions of the same tariff share parentId; the latest date is the
 * current one.
 */
public class Tariff implements Serializable {
  /**
   * Fixed at 1, so serialized tariffs still read back after a recompile if the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  private int id;
  private String name;
  private String currency;
  /**
   * factor, monthly, limit, flimit, limit2 and flimit2 are plain doubles with no range checks.
   * Each starts at 0.0.
   */
  private double factor;
  private double monthly;
  private double limit;
  private double flimit;
  private double limit2;
  private double flimit2;
  /**
   * parentId starts at 0 until it is set, so a caller must set it for a version to join its
   * siblings.
   */
  private int parentId;
  /**
   * The setter keeps the caller's Date object, and java.util.Date is mutable, so changing it
   * outside changes this version's order among its siblings.
   */
  private Date date;
  private boolean oneTariff;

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

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public double getFactor() {
    return factor;
  }

  public void setFactor(double factor) {
    this.factor = factor;
  }

  public double getMonthly() {
    return monthly;
  }

  public void setMonthly(double monthly) {
    this.monthly = monthly;
  }

  public double getLimit() {
    return limit;
  }

  public void setLimit(double limit) {
    this.limit = limit;
  }

  public double getFlimit() {
    return flimit;
  }

  public void setFlimit(double flimit) {
    this.flimit = flimit;
  }

  public double getLimit2() {
    return limit2;
  }

  public void setLimit2(double limit2) {
    this.limit2 = limit2;
  }

  public double getFlimit2() {
    return flimit2;
  }

  public void setFlimit2(double flimit2) {
    this.flimit2 = flimit2;
  }

  public int getParentId() {
    return parentId;
  }

  public void setParentId(int parentId) {
    this.parentId = parentId;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public boolean isOneTariff() {
    return oneTariff;
  }

  public void setOneTariff(boolean oneTariff) {
    this.oneTariff = oneTariff;
  }
}
