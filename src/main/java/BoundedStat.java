/**
 * Extends the base stat with upper and lower limits and two more integers, all set by the
 * constructor.
 */
public class BoundedStat extends BaseStat {
  int maxValue;
  int minValue;
  int bonus;
  int offset;

  BoundedStat(int type, int hi, int lo, int aux, int aux2) {
    super(type);
    this.maxValue = hi;
    this.minValue = lo;
    this.bonus = aux;
    this.offset = aux2;
  }
}
