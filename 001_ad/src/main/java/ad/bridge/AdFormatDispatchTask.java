/*
 * Runs as an Action that hands one callback, found by walking from the holder, to EventDispatcher.
 */
package ad.bridge;

public final class AdFormatDispatchTask extends Action {
    public final AdFormatHolder holder;

    public AdFormatDispatchTask(AdFormatHolder holder, TimedLabel label, String format) {
        super();
        this.holder = holder;
    }

    @Override
    public final void execute() {
        // A null at any link of holder.request.context.owner throws NullPointerException.
        EventDispatcher.dispatch(this.holder.request
                .context.owner.callback);
    }
}
