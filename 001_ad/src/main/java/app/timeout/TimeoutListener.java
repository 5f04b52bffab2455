package app.timeout;

/** Called once by TimeoutHandler when its deadline has passed. */
public interface TimeoutListener {
    void onTimeout();
}
