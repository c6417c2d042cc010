package kd.bos.audit;

import kd.sdk.annotation.ScriptDeprecated;

/**
 * acquired resource that can be released by calling close()
 */
@ScriptDeprecated
@FunctionalInterface
public interface Auditable extends AutoCloseable {
    /**
     * Declares no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
