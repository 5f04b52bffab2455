/*
 * A chain of provider configs in which each layer may fall back to a parent. A lookup by name
 * returns this layer's match first and walks up through the parents only on a miss. The list
 * collectors put this layer's entries before those of every ancestor.
 */
package ad.bridge;

import java.util.ArrayList;

public final class LayeredRegistry {

    public final ProviderConfig config;
    public final LayeredRegistry parent;

    public LayeredRegistry(ProviderConfig config, LayeredRegistry parent) {
        this.config = config;
        this.parent = parent;
    }

    /**
     * Returns a new list on each call, ordered child first: with layers A, then parent B, then
     * parent C, the result holds A's entries, then B's, then C's.
     */
    public final ArrayList collectEntries() {
        ArrayList items = new ArrayList(config.entries);
        if (parent != null) {
            items.addAll(parent.collectEntries());
        }
        return items;
    }

    /**
     * A name defined in both a child and its parent resolves to the child's routine; null means no
     * layer defines it.
     */
    public final Routine findTask(String taskName) {
        Routine task = (Routine) config.routines.get(taskName);
        if (task == null) {
            if (parent != null) {
                return parent.findTask(taskName);
            }
        }
        return task;
    }

    public final ArrayList collectSecondaryEntries() {
        ArrayList items = new ArrayList(config.secondaryEntries);
        if (parent != null) {
            items.addAll(parent.collectSecondaryEntries());
        }
        return items;
    }

    public final MethodHook findHandler(String handlerName) {
        MethodHook handler = (MethodHook) config.handlers.get(handlerName);
        if (handler == null) {
            if (parent != null) {
                return parent.findHandler(handlerName);
            }
        }
        return handler;
    }
}
