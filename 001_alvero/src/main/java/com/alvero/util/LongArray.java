/*
 * LongList under this package's name, adding nothing of its own.
 */
package com.alvero.util;

import collections.primitive.LongList;

public class LongArray extends LongList {
}
