/*
 * Wraps one reflected Field, Collection or Map, together with the object it belongs to and a
 * parent Invocable, and exposes them to the bridge through invoke by member name. Each constructor
 * sets exactly one of field, collection or map and leaves the other two null, so the has queries
 * tell callers which kind an instance holds. Reads and writes through the Field go to target, and
 * errors there turn into null or are dropped instead of being thrown.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class ReflectiveProperty extends ArgUtils implements Invocable, PropertyAccess {
    /**
     * The object whose field is read or written; for the Collection and Map forms, it is what the
     * value query returns.
     */
    public final Object target;
    public Field field;
    public Collection collection;
    public Map map;

    public final Invocable parent;

    /**
     * invokeKey is passed to UnknownMemberError when a name matches none of the other keys.
     */
    public static final String invokeKey = StringFog.decrypt("", "");
    public static final String getValueKey = StringFog.decrypt("", "");
    public static final String setValueKey = StringFog.decrypt("", "");
    public static final String hasFieldKey = StringFog.decrypt("", "");
    public static final String getFieldKey = StringFog.decrypt("", "");
    public static final String hasCollectionKey = StringFog.decrypt("", "");
    public static final String getCollectionKey = StringFog.decrypt("", "");
    public static final String hasMapKey = StringFog.decrypt("", "");
    public static final String getMapKey = StringFog.decrypt("", "");
    public static final String getParentKey = StringFog.decrypt("", "");
    public static final String getTargetKey = StringFog.decrypt("", "");

    public ReflectiveProperty(Field field, Object owner, Invocable parent) {
        this.field = field;
        this.target = owner;
        this.parent = parent;
    }

    public ReflectiveProperty(Collection collection, Object owner, Invocable parent) {
        this.collection = collection;
        this.target = owner;
        this.parent = parent;
    }

    public ReflectiveProperty(Map map, Object owner, Invocable parent) {
        this.map = map;
        this.target = owner;
        this.parent = parent;
    }

    /**
     * For a Field, returns its value on target, or null if access fails, for example with
     * IllegalAccessException. For a Collection or Map, returns target and not the wrapped
     * container. With none of the three set, returns null.
     */
    public final Object readValue() {
        if (this.field != null) {
            try {
                return this.field.get(this.target);
            } catch (Exception exception) {
                return null;
            }
        } else {
            return this.collection != null || this.map != null ? this.target : null;
        }
    }

    @Override
    public final Object invoke(ExecutionState state, String name, ArrayList args, CallContext scope, ScopeRef callerScope) {
        try {
            // All comparisons run before branching, and the first true flag in the order below
            // decides the result.
            boolean getValueRes = name.equals(getValueKey);
            boolean setValueRes = name.equals(setValueKey);
            boolean hasFieldRes = name.equals(hasFieldKey);
            boolean fetchFieldRes = name.equals(getFieldKey);
            boolean hasCollectionRes = name.equals(hasCollectionKey);
            boolean fetchCollectionRes = name.equals(getCollectionKey);
            boolean hasMapRes = name.equals(hasMapKey);
            boolean fetchMapRes = name.equals(getMapKey);
            boolean fetchParentRes = name.equals(getParentKey);
            boolean fetchTargetRes = name.equals(getTargetKey);
            if (getValueRes) {
                return this.readValue();
            }
            else if (setValueRes) {
                // Only the Field form writes, so for a Collection or Map the call does nothing and
                // still returns null. A failed set, such as a type mismatch, is ignored.
                Object value = getArg(args, 0, Object.class);
                if (this.field != null) {
                    try {
                        this.field.set(this.target, value);
                    } catch (Exception ignored) {
                    }

                }
                return null;
            }
            else if (hasFieldRes) {
                // Boolean results are autoboxed: a Map-backed instance answers true to the map
                // query and false to the field query.
                return this.field != null;
            }
            else if (fetchFieldRes) {
                return this.field;
            }
            else if (hasCollectionRes) {
                return this.collection != null;
            }
            else if (fetchCollectionRes) {
                return this.collection;
            }
            else if (hasMapRes) {
                return this.map != null;
            }
            else if (fetchMapRes) {
                return this.map;
            }
            else if (fetchParentRes) {
                return this.parent;
            }
            else if (fetchTargetRes) {
                return this.target;
            }
            else {
                (new UnknownMemberError(state, callerScope, invokeKey, name)).report(state.getContext());
                // An unrecognised name is reported through the state's context, then yields null,
                // which callers cannot tell apart from a null value.
                return null;
            }
        } catch (Exception exception) {
            // Any exception, including a null name failing at equals, is logged with the name and
            // turned into a null result.
            Logger.logError(state.getContext(), Formatter.format("", "",
                    ArgFormatter.build("", "",
                            new StringBuilder(), name)), exception, null);
            return null;
        }
    }
}
