package com.daldalia.huohupubnet.model;

import java.util.Comparator;

/**
 * Sorts lines that are not favourites (collectid 0) before favourites; the result is only -1, 0
 * or 1.
 */
public class CollectAscComparator implements Comparator<ServerLine> {
 @Override
        public int compare(ServerLine o1, ServerLine o2) {
            int a1 = o1.getCollected();
            int a2 = o2.getCollected();
            int ret1;
            int ret2;
			// Only 0 counts as not a favourite (1); any other value, negative too, counts as a
			// favourite (2).
			if ("".equals(String.valueOf(a1)) || a1 == 0) {
                ret1 = 1;
            }else{
				ret1 = 2;
			}
			if ("".equals(String.valueOf(a2)) || a2 == 0) {
                ret2 = 1;
            }else{
				ret2 = 2;
			}
            // 1 - 2 gives -1, so non-favourites sort first; the result is never larger than 1
            // either way.
            return ret1 - ret2;
        }
    }
