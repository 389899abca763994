/*
 * Immutable dialog button spec pairing a label with an action, with value equality: two specs are
 * equal when both fields are equal, null-aware, so equal specs also hash alike.
 */
package lang;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/** Dialog button spec: label mapped to its click action. */
public final class ButtonSpec implements Serializable {
    public final Object label;    // button label
    public final Object action;   // click action

    public ButtonSpec(Object label, Object action) {
        this.label = label;
        this.action = action;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ButtonSpec)) {
            return false;
        }
        ButtonSpec other = (ButtonSpec) obj;
        return Intrinsics.areEqual(this.label, other.label) && Intrinsics.areEqual(this.action, other.action);
    }

    @Override
    public int hashCode() {
        int i = 0;
        // Hash is label hash times 31 plus action hash, with null as 0: label hash 2 and action
        // hash 5 give 67.
        int hashCode = (this.label == null ? 0 : this.label.hashCode()) * 31;
        if (this.action != null) {
            i = this.action.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        return "(" + this.label + ", " + this.action + ")";
    }
}
