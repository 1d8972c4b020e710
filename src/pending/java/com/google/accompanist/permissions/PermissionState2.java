/*
 * Represents a permission's state as one of two types: Denied, which carries whether a rationale
 * should be shown, and Granted, which exists as one shared instance. Equality for Denied follows
 * its flag, so two Denied(true) objects are equal. Granted keeps identity equality, which works
 * because its private constructor allows no other instance.
 */
package com.google.accompanist.permissions;

/**
 * State of a single permission.
 */
public interface PermissionState2 {

    /**
     * When the permission has been denied by the App or the System.
     */
    public static final class Denied implements PermissionState2 {

        private final boolean shouldShowRationale;

        public Denied(boolean shouldShowRationale) {
            this.shouldShowRationale = shouldShowRationale;
        }

        public final boolean getShouldShowRationale() {
            return this.shouldShowRationale;
        }

        @Override
        public String toString() {
            return "Denied(shouldShowRationale=" + this.shouldShowRationale + ")";
        }

        @Override
        public int hashCode() {
            // Gives 1 for true and 0 for false, and the next line turns any nonzero value into 1.
            // The result is therefore always 1 or 0, consistent with equals.
            int result = this.shouldShowRationale ? 1 : 0;
            return result != 0 ? 1 : result;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Denied) {
                    Denied denied = (Denied) other;
                    if (this.shouldShowRationale == denied.shouldShowRationale) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * When the permission has been granted by the App or the System.
     */
    public static final class Granted implements PermissionState2 {
        public static final PermissionState2.Granted INSTANCE;

        private Granted() {
        }

        static {
            PermissionState2.Granted instance = new PermissionState2.Granted();
            INSTANCE = instance;
        }
    }
}
