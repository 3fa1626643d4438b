/**
 * Entity holding a value range and a count range, each a minimum and maximum set by its single
 * constructor.
 */
public class ItemLevel extends Entity {
   int minValue;
   int maxValue;
   int minCount = 0;
   int maxCount = 0;

   ItemLevel(int id, int minValue, int maxValue, int minCount, int maxCount) {
      super(id);
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.minCount = minCount;
      this.maxCount = maxCount;
   }
}
