package a.a;

import primitive.collections.LongIntMap;

/** The frame cache of a merge: a frame's packed key to its index in the merged frame store. */
public class ba extends LongIntMap {
}
