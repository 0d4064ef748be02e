/*
 * The map resources of each stage, one map per stage; the tutorial has its own map.
 */
public class LevelIds {
  public static int[] tutorial = {3074};
  public static int[] stage1 = {3075};
  public static int[] stage2 = {3076};
  public static int[] stage3 = {3077};
  public static int[] stage4 = {3078};
  public static int[] stage5 = {3079};
}
