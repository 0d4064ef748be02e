/*
 * The random source of segment picks: nextInt(n) gives 0 to n - 1.
 */
public class Randomizer extends java.util.Random {
}
