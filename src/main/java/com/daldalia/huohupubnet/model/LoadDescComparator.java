/*
 * Orders ServerLine objects by their rate text, most loaded first, using the same ranks as
 * LoadAscComparator: "高" (high) 5, "中" (medium) 4, "低" (low) 3, "空闲" (idle) 2, and empty or
 * unrecognized text 1. The rank difference is negated, so empty and unknown rates end up last.
 */
package com.daldalia.huohupubnet.model;

import java.util.Comparator;

public class LoadDescComparator implements Comparator<ServerLine> {
 @Override
        public int compare(ServerLine o1, ServerLine o2) {
            String l1 = o1.getRate();
            String l2 = o2.getRate();
            int ret1;
            int ret2;
			// A null rate fails this test because "".equals(null) is false, so it reaches the
			// switch, which throws NullPointerException.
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
            // For example, "低" against "高" gives -(3 - 5) = 2, so the high-load line sorts first.
            return -(ret1 - ret2);
        }
    }
