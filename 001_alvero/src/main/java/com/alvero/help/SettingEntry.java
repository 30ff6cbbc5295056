/*
 * Immutable pairing of a HelpTopic key with a String value, equal to another entry only when both
 * parts match.
 */
package com.alvero.help;

import com.alvero.util.Comparisons;
import com.alvero.annotations.NotNull;

public final class SettingEntry {

  /**
   * Shared placeholder built from HelpTopic.EMPTY and the empty string; any entry whose key and
   * value are equal to those two is equal to it.
   */
  @NotNull public static final SettingEntry EMPTY = new SettingEntry(HelpTopic.EMPTY, "");

  @NotNull public final HelpTopic key;
  @NotNull public final String value;

  public SettingEntry(@NotNull HelpTopic key, @NotNull String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SettingEntry)) {
      return false;
    }
    SettingEntry other = (SettingEntry) o;
    // Both fields must match, the value being checked first, which agrees with hashCode being
    // computed from both fields.
    if (!value.equals(other.value)) {
      return false;
    }
    if (!key.equals(other.key)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Comparisons.hash(key, value);
  }

}
