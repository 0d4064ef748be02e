/*
 * The map resources of each stage, five maps per stage, carrying bonuses 1 to 5; the tutorial has
 * its own map.
 */
public class LevelIds {
  public static int[] tutorial = {3074};
  public static int[] stage1 = {3075, 3080, 3081, 3082, 3083};
  public static int[] stage2 = {3076, 3084, 3085, 3086, 3087};
  public static int[] stage3 = {3077, 3088, 3089, 3090, 3091};
  public static int[] stage4 = {3078, 3092, 3093, 3094, 3095};
  public static int[] stage5 = {3079, 3096, 3097, 3098, 3099};
}
