/*
 * Immutable holder for a single ParamOwner reference.
 */
package ad.bridge;

public final class SourceHolder {
    public final ParamOwner source;

    public SourceHolder(ParamOwner source) {
        this.source = source;
    }
}
