package com.braderen.common.sequence.data;

/**
 * One name=value qualifier of a feature, such as /gene="abc".
 */
public class Qualifier {

  private String name = "";

  private String value = "";

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String toString() {
    return name + "=" + value;
  }
}
