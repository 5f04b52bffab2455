/*
 * Base DelegateProvider whose getValue always returns the object fixed at construction; because
 * the method is final, subclasses cannot change it.
 */
package ad.bridge;

public abstract class SupplierValue implements DelegateProvider {
    public final Object value;

    public SupplierValue(Object value) {
        this.value = value;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }
}
