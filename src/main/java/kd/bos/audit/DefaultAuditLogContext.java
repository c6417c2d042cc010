/*
 * An audit log context that adds no members to AuditLogContext.
 */
package kd.bos.audit;

public class DefaultAuditLogContext implements AuditLogContext {
}
