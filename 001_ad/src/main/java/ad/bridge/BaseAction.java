/*
 * Declares an empty abstract subtype of Action for other actions to extend.
 */
package ad.bridge;

public abstract class BaseAction extends Action {
}
