/*
 * Value holder that pairs a name and a creation time with a ScreenEntry built from the screen and
 * kind.
 */
package ad.bridge;

public final class TimedLabel {

    public final String name;
    public final long createdAt;
    public final ScreenEntry payload;

    public TimedLabel(String name, int kind, String screen, long createdAt) {
        this.name = name;
        this.createdAt = createdAt;
        this.payload = new ScreenEntry(screen, kind);
    }
}
