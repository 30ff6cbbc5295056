package primitives.maps;

import collections.primitive.LongList;

/** Long values by int key, held densely as a LongList. */
public class IntLongMap extends LongList {
}
