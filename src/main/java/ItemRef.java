/**
 * Links a numeric id and a source string to an Animation.
 */
public class ItemRef {
  int id;
  String src;
  Animation animation;
}
