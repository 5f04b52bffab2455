/*
 * Wrapper that holds a single AdProvider reference.
 */
package ad.bridge;

public final class ProviderHolder {

    public final AdProvider provider;

    public ProviderHolder(AdProvider provider) {
        this.provider = provider;
    }
}
