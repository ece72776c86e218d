/*
 * Orders ServerLine objects by their rate text, least loaded first. Each rate maps to a rank, with
 * empty or unrecognized text at 1, "空闲" (idle) at 2, "低" (low) at 3, "中" (medium) at 4 and "高"
 * (high) at 5, and the comparator returns the difference of the two ranks.
 */
package com.daldalia.huohupubnet.model;

import java.util.Comparator;

public class LoadAscComparator implements Comparator<ServerLine> {
 @Override
        public int compare(ServerLine o1, ServerLine o2) {
            String l1 = o1.getRate();
            String l2 = o2.getRate();
            int ret1;
            int ret2;
			// A null rate fails this test because "".equals(null) is false, so it reaches the
			// switch, which throws NullPointerException; empty text gets the same rank as the
			// default case.
			if ("".equals(l1)) {
                ret1 = 1;
            }else{
				switch (l1) {
                    case "空闲":
                        ret1 = 2;
                        break;
                    case "低":
                        ret1 = 3;
                        break;
                    case "中":
                        ret1 = 4;
                        break;
                    case "高":
                        ret1 = 5;
                        break;
                    default:
                        ret1 = 1;
						break;
                }
			}
			if ("".equals(l2)) {
                ret2 = 1;
            }else{
				switch (l2) {
                    case "空闲":
                        ret2 = 2;
                        break;
                    case "低":
                        ret2 = 3;
                        break;
                    case "中":
                        ret2 = 4;
                        break;
                    case "高":
                        ret2 = 5;
                        break;
                    default:
                        ret2 = 1;
						break;

                }
			}
            // For example, "低" against "高" gives 3 - 5 = -2, so the low-load line sorts first, and
            // empty or unknown rates come before all of them.
            return ret1 - ret2;
        }
    }
