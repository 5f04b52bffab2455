/*
 * Step that runs a routine with itself pushed on top of a shared list for the length of the call.
 */
package ad.bridge;

import java.util.ArrayList;

public final class SelfRegisteringTask implements Step {

    public final ArrayList store;
    public final Routine task;
    public final ScopeRef scope;
    public final ExecutionState context;

    public SelfRegisteringTask(ArrayList store, Routine task, ScopeRef scope, ExecutionState context) {
        this.store = store;
        this.task = task;
        this.scope = scope;
        this.context = context;
    }

    @Override
    public final void run() {
        // Index 0 is the top of the list. If execute throws, the removal is skipped and this step
        // stays on the list.
        store.add(0, this);
        task.execute(scope, scope.target, context, store);
        store.remove(0);
    }
}
