/*
 * Orders ServerLine objects by their speed text, highest first, with the same scores as
 * LatencyAscComparator: "35ms" counts as 35, "-" as 10000 and null as 20000, so null lines lead
 * and "-" lines come before any measured value under 10000.
 */
package com.daldalia.huohupubnet.model;

import java.util.Comparator;

 public class LatencyDescComparator implements Comparator<ServerLine> {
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
                // Negating the difference reverses the order: "20ms" against "35ms" gives -(20 -
                // 35) = 15, so the 35 ms line sorts first.
                return -(ret1 - ret2);
            }
        }
