/*
 * Orders ServerLine objects by their speed text, lowest first: "35ms" counts as 35, "-" as 10000
 * and null as 20000, so null lines sort last.
 */
package com.daldalia.huohupubnet.model;

import java.util.Comparator;

public class LatencyAscComparator implements Comparator<ServerLine> {
	@Override
		public int compare(ServerLine o1, ServerLine o2) {
            String p1 = o1.getSpeed();
            String p2 = o2.getSpeed();
            int ret1;
            int ret2;
			if ("-".equals(p1)) {
                ret1 = 10000;
            }else{
				if (p1 == null) {
                    ret1 = 20000;
                } else {
                    String pString1 = (p1.split("ms"))[0];
                    // Only a whole number before "ms" parses, so "12.5ms" or text without digits
                    // makes parseInt throw NumberFormatException.
                    ret1 = Integer.parseInt(pString1);
                }
			}
			if ("-".equals(p2)) {
                ret2 = 10000;
            }else{
				if (p2 == null) {
                    ret2 = 20000;
                } else {
                    String pString2 = (p2.split("ms"))[0];
                    ret2 = Integer.parseInt(pString2);
                }
			}
            return ret1 - ret2;
        }
    }
