package com.daldalia.huohupubnet.model;

import java.util.Comparator;

/**
 * Reverse of CollectAscComparator: favourite lines (collectid != 0) first.
 */
public class CollectDescComparator implements Comparator<ServerLine> {
    @Override
    public int compare(ServerLine o1, ServerLine o2) {
        // Negating cannot overflow because the ascending result is only -1, 0 or 1.
        return -new CollectAscComparator().compare(o1, o2);
    }
}
