/**
 * Holds a stat's type id and a flag that starts out false.
 */
public class BaseStat {
  int id;
  boolean flag = false;

  public BaseStat(int type) {
    this.id = type;
    this.flag = false;
  }
}
