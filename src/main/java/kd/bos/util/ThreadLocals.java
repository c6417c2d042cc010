package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }

    /**
     * The supplier gives each thread's initial value on its first get().
     */
    public static <T> ThreadLocal<T> create(Supplier<? extends T> supplier) {
        return ThreadLocal.withInitial(supplier);
    }
}
