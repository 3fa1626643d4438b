/**
 * Base record holding a numeric id and a visibility flag that starts false.
 */
public class Entity {
   int id;
   boolean visible = false;

   public Entity(int id) {
      this.id = id;
      this.visible = false;
   }
}
