/**
 * Two timeout values; the long one is the short one doubled, 6400.
 */
interface TimeoutConstants {
    int SHORT_TIMEOUT = 3200;
    int LONG_TIMEOUT  = SHORT_TIMEOUT << 1;
}
