package com.evbevex.crucible.model;

/**
 * Someone on whose behalf the program acts: a logged-in user, the anonymous user, or the super
 * user that system tasks run as.
 */
public interface Principal {
    String getUserName();

    String getDisplayName();

    /**
     * The principal of a request without a login.
     */
    final class Anonymous implements Principal {
        public static final Anonymous ANON = new Anonymous();

        private Anonymous() {
        }

        /**
         * @return true for no principal or the anonymous one
         */
        public static boolean isAnon(Principal principal) {
            return principal == null || principal instanceof Anonymous;
        }

        public String getUserName() {
            return null;
        }

        public String getDisplayName() {
            return "Anonymous";
        }

        public String toString() {
            return "Anonymous";
        }
    }

    /**
     * The principal of work the system does for itself; every permission check passes.
     */
    final class SuperUser implements Principal {
        public static final SuperUser INSTANCE = new SuperUser();

        private SuperUser() {
        }

        public static boolean isSuperUser(Principal principal) {
            return principal instanceof SuperUser;
        }

        public String getUserName() {
            return null;
        }

        public String getDisplayName() {
            return "System";
        }

        public String toString() {
            return "SuperUser";
        }
    }
}
