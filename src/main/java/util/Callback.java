package util;

/** Hands a result back to the caller: the stores and helpers call accept once with it. */
public interface Callback<T> {
    void accept(T value);
}
