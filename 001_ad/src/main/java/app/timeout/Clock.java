package app.timeout;

/** The clock a TimeoutHandler is built with; it only has to be present. */
public class Clock {
}
