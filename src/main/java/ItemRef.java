public class ItemRef {
  int level;
  String name;
  Animation item;
}
