/**
 * Four integer level values, available to any implementing class.
 */
interface ScoreConstants {
    int LEVEL_TINY   = 70;
    int LEVEL_SMALL  = 90;
    int LEVEL_MEDIUM = 10;
    int LEVEL_LARGE  = 50;
}
