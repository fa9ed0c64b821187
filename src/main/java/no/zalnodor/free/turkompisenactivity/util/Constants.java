package no.zalnodor.free.turkompisenactivity.util;

/**
 * Defines app-wide constants
 */
public final class Constants {

    public static final boolean freePass = false;

    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // The update interval
    private static final int UPDATE_INTERVAL_IN_SECONDS = 2;
    // A fast interval ceiling
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;

    // Update interval in milliseconds
    public static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    // A fast ceiling of update intervals
    public static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    /**
     * Location data and logging to files
     */
    public static final String LOCATION_FILE = "sdcard/location.txt";
    public static final String LOG_FILE = "sdcard/log.txt";

    public static final String[] tilesourceNames = {"zalnodor_turkart","zalnodor_skikart","zalnodor_aerial","zalnodor_turkart_hybrid","zalnodor_skikart_hybrid","zalnodor_turkart_kartverket","zalnodor_skikart_kartverket","zalnodor_turkart_hybrid_kartverket","zalnodor_skikart_hybrid_kartverket"};

    /**
     * Constants class shold never be instanciated
     */
    private Constants() {
        // this class is not publicly instantiable
        throw new AssertionError();
    }

}
