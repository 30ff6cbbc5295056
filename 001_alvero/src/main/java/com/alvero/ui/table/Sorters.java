package com.alvero.ui.table;

import com.alvero.annotations.NotNull;
import com.alvero.ui.sort.SortOrder;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Orders of the rows of a table that holds rows of several kinds: rows of the given class are
 * ordered by a key (a missing key first), and they come before the other rows, which keep their
 * order.
 */
public final class Sorters {
  private Sorters() {
  }

  @NotNull
  public static <R> Comparator<Object> comparing(@NotNull Class<R> type,
                                                 @NotNull Function<? super R, ? extends Comparable<?>> key) {
    return comparingIn(type, key, SortOrder.ASC);
  }

  @NotNull
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <R> Comparator<Object> comparingIn(@NotNull Class<R> type,
                                                   @NotNull Function<? super R, ? extends Comparable<?>> key,
                                                   @NotNull SortOrder order) {
    Comparator<Comparable> keys = Comparator.nullsFirst(Comparator.naturalOrder());
    Comparator<Comparable> ordered = order == SortOrder.DESC ? keys.reversed() : keys;
    return (o1, o2) -> {
      boolean typed1 = type.isInstance(o1);
      boolean typed2 = type.isInstance(o2);
      if (typed1 && typed2) {
        return ordered.compare(key.apply(type.cast(o1)), key.apply(type.cast(o2)));
      }
      return typed1 == typed2 ? 0 : typed1 ? -1 : 1;
    };
  }
}
