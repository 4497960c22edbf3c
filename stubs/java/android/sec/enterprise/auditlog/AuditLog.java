// Stand-in for the vendor framework's enterprise audit log (no registry serves it).
package android.sec.enterprise.auditlog;

/**
 * Stand-in for the vendor framework's enterprise audit log, which no registry serves: it prints
 * the audit line that the device would record.
 */
public class AuditLog {

    public static void logAsUser(int severity, int group, boolean outcome, int uid, String component,
            String message, int userId) {
        System.out.println("[audit] severity=" + severity + " group=" + group + " outcome=" + outcome
                + " uid=" + uid + " user=" + userId + " " + component + ": " + message);
    }
}
