/*
 * Orders bridge parts so that parts whose isDynamic() is true come first and tie with each other.
 * The rest sort by end x, then end y, start x and start y, each ascending, and tie only when both
 * endpoints match.
 */
package app.bridge;

import java.util.Comparator;

public final class PartOrderComparator implements Comparator<PhysicsPart> {
    
    @Override
    public final int compare(PhysicsPart part0, PhysicsPart part1) {
        if (part0.isDynamic()) {
            // Dynamic parts keep no order among themselves, so a stable sort leaves them in input
            // order.
            return part1.isDynamic() ? 0 : -1;
            
        } else if (part1.isDynamic()) {
            return 1;
            
        } else if (part0.end.x > part1.end.x) {
            return 1;
            
        } else if (part0.end.x < part1.end.x) {
            return -1;
            
        } else {
            if (part0.end.y < part1.end.y) {
                return -1;
                
            } else if (part0.end.y > part1.end.y) {
                return 1;
                
            } else {
                if (part0.start.x < part1.start.x) {
                    return -1;
                } else if (part0.start.x > part1.start.x) {
                    return 1;
                } else {
                    if (part0.start.y > part1.start.y) {
                        return 1;
                    } else {
                        return part0.start.y < part1.start.y ? -1 : 0;
                    }
                }
            }
        }
    }
}
