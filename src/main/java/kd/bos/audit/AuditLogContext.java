package kd.bos.audit;

/**
 * Context of an Audit's log.
 */
public interface AuditLogContext {
}
