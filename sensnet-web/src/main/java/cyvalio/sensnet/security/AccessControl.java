/*
 * Answers role questions about a login session by scanning its role array for exact,
 * case-sensitive matches against the role constants declared here. Each check is a linear pass
 * that stops at the first qualifying role, and getCategory ranks the roles to pick the strongest
 * one. The helpers hold no state, so callers may use them in any order.
 */
package cyvalio.sensnet.security;

import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;

/**
 * Set of role-based access helpers. Details are about access policy.
 * Build your web services on this helpers.
 */
public final class AccessControl {
    
    /**
     * Role strings are compared with String.equals, so a session role must match these values
     * exactly, including case and prefix.
     */
    public final static String ROLE_SUPERADMIN = "role:superadmin";
    public final static String ROLE_ADMIN = "role:admin";
    public final static String ROLE_USER = "role:user";
    public final static String ROLE_ANALYTICS = "role:analytics";
    public final static String ROLE_MOBILE = "role:android";
    
    public static boolean isSuperAdmin(LoginSession session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_SUPERADMIN)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isSuperOrAdmin(LoginSession session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_SUPERADMIN) || role.equals(ROLE_ADMIN)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same test as the LoginSession overload, applied to the other session type.
     */
    public static boolean isSuperOrAdmin(LoginSessionNoJpa session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_SUPERADMIN) || role.equals(ROLE_ADMIN)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isSuperOrAdminOrAnalytics(LoginSession session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_SUPERADMIN) || role.equals(ROLE_ADMIN) || role.equals(ROLE_ANALYTICS)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A superadmin role passes at once wherever it appears; otherwise both the admin role and
     * withRole must be present, in any order. For roles [role:admin, X] with withRole X, both
     * flags end true and the result is true; with only [X] it is false. If withRole is ROLE_ADMIN
     * the admin role alone is enough, and a null withRole never matches.
     */
    public static boolean isSuperOrAdminWith(LoginSession session, String withRole) {
        boolean withRoleFound = false;
        boolean isAdmin = false;
        for (String role : session.getRoleArray()) {
            withRoleFound = withRoleFound || role.equals(withRole);
            isAdmin = isAdmin || role.equals(ROLE_ADMIN);
            if ( role.equals(ROLE_SUPERADMIN)) {
                return true;
            }
        }
        return isAdmin && withRoleFound;
    }
    
    public static boolean isAdmin(LoginSession session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_ADMIN)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isUser(LoginSession session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_USER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnalytics(LoginSession session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_ANALYTICS)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMobile(LoginSession session) {
        for (String role : session.getRoleArray()) {
            if ( role.equals(ROLE_MOBILE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns access category, most powerful available role
     */
    public static String getCategory(LoginSession session) {
        // Ranks user as 0, analytics as 1 and admin as 2, keeping the highest seen; -1 means no
        // ranked role yet. For roles [role:user, role:admin] the value goes from -1 to 0 to 2,
        // giving ROLE_ADMIN.
        int result = -1;
        for (String role : session.getRoleArray()) {
            switch (role) {
                case ROLE_USER: {
                    result = Math.max(result, 0);
                    break;
                }
                case ROLE_ANALYTICS: {
                    result = Math.max(result, 1);
                    break;
                }
                case ROLE_ADMIN: {
                    result = Math.max(result, 2);
                    break;
                }
                // Superadmin outranks everything, so the method returns without looking at later
                // roles.
                case ROLE_SUPERADMIN: {
                    return ROLE_SUPERADMIN;
                }
            }
        }
        switch (result) {
            case 0: {
                return ROLE_USER;
            }
            case 1: {
                return ROLE_ANALYTICS;
            }
            case 2: {
                return ROLE_ADMIN;
            }
            // Reached for an empty role array or one holding only unranked roles such as
            // ROLE_MOBILE.
            default: return "";
        }
    }

}
