/**
 * Entity pairing a name with an optional title, integer value and Sprite target. Each constructor
 * fills only some of these, leaving title empty, target null and value zero unless set. Active
 * starts true and locked starts false.
 */
public class Label extends Entity {
  String name = "";
  String title = "";
  Sprite target = null;
  boolean active = true;
  boolean locked = false;
  int value;

  Label(int id, int value, String name) {
    super(id);
    this.name = name;
    this.value = value;
  }

  Label(int id, String name, Sprite target) {
    super(id);
    this.name = name;
    this.target = target;
  }

  Label(int id, String name, String title, int value) {
    super(id);
    this.name = name;
    this.title = title;
    this.value = value;
  }

  void setTarget(Sprite target) {
    this.target = target;
  }
}
