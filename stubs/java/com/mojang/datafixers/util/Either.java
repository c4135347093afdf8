package com.mojang.datafixers.util;

import java.util.function.Function;

/** Stand-in for DataFixerUpper's {@code Either}: a left or a right value. Plain; written from Ultra Fast Pregen's calls. */
public final class Either<L, R> {
    private final boolean isLeft;
    private final L left;
    private final R right;

    private Either(boolean isLeft, L left, R right) {
        this.isLeft = isLeft;
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(true, value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(false, null, value);
    }

    /** Applies {@code l} to a left value or {@code r} to a right value. */
    public <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r) {
        return isLeft ? l.apply(left) : r.apply(right);
    }
}
