/*
 * Stores an item's numeric settings, an entry vector and a lazily created list of groups that can
 * be found by the integer id parsed from each group's first element. It also tracks the current
 * action index into an Animation, with a counter that restarts whenever that index changes. Groups
 * build up through addGroup and are found by a front-to-back scan in findGroup.
 */
import java.util.Vector;

public class ItemBook {
  BattleScreen game = null;
  int pendingCount = 0;
  int slotIndex;
  BaseStat effectSlot = null;
  int unitIndex;
  int nextIndex = 0;
  boolean active = true;
  int levelValue = 0;
  int rankValue = 0;
  Vector entries;
  Vector groups;
  int costValue;
  int limitValue;
  int rewardValue;

  // An index past the animation's action count resets both the index and its counter.
  void updateCase(int val, Animation animation) {
    if (val >= Animation.actionCount(animation)) {
      this.caseCounter = 0;
      this.caseIndex = 0;
    }
    else {
      // Only a change of index restarts the counter: with caseIndex 2, a val of 2 leaves
      // caseCounter as it was, while a val of 3 zeroes it.
      if (val != this.caseIndex) {
        this.caseCounter = 0;
      }
      this.caseIndex = val;
    }
  }

  int caseIndex = 0;
  int caseCounter = 0;

  /**
   * Arguments are stored in this order: protoId to levelValue, slot to rankValue, level to
   * costValue, mana to limitValue and type to rewardValue. The vector is kept by reference.
   */
  public ItemBook(BattleScreen game, int protoId, int slot, int level, int mana, Vector ids, int type) {
    this.game = game;
    this.levelValue = protoId;
    this.rankValue = slot;
    this.entries = ids;
    this.costValue = level;
    this.limitValue = mana;
    this.rewardValue = type;
  }

  void setEntries(Vector v) {
    this.entries = v;
  }

  void addGroup(Vector v) {
    if (this.groups == null) this.groups = new Vector();
    this.groups.addElement(v);
  }

  // Each group's first element holds its id as a string.
  Vector findGroup(int id) {
    if (this.groups == null) return null;
    int size = this.groups.size();
    for (int i = 0; i < size; i++) {
      Vector v = (Vector) this.groups.elementAt(i);
      if (v != null && v.size() != 0) {
        // Null and empty groups are skipped before this parse, which throws NumberFormatException
        // if the first element is not a decimal integer string.
        int cur = Integer.parseInt((String) v.elementAt(0));
        // When two groups share an id, the earliest added one is returned.
        if (cur == id) return v;
      }
    }
    return null;
  }
}
