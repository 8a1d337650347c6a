/*
 * Animates an actor and moves it around through a shared DataTable. setAction turns an (action,
 * param) pair into a record index with valueAt. That record names a row, and the row gives the
 * frame, the anchor, the overlay placement and the attack box. advanceFrame and tryMove read the
 * next pair from a record, move the actor and call setAction again. tryAttack compares the attack
 * box with the target's body box and applies damage. Draw, hit and move calls all read the record
 * chosen by the last setAction.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Actor {
    public FrameSet frameSet;
    public FrameSet overlaySet;
    public DataTable actionData;

    public int action;
    public int actionParam;
    public int x;
    public int y;
    /**
     * Height above the ground. computeDrawY subtracts it, so a larger value draws the sprite
     * higher while the shadow stays at y.
     */
    public int yOffset;
    /**
     * Kept at 0 or 1 by the masking in the move methods. A value of 1 mirrors the frame and
     * reverses the sign of horizontal movement.
     */
    public int facing;
    /**
     * Record index into the table's column arrays. Only setAction assigns it.
     */
    private int actionIndex;

    public byte kind;
    public byte nameIndex;
    public boolean linked = false;
    public int health = 100;
    public int damage = 0;

    public Actor() {}

    public Actor(FrameSet fs, DataTable dt) {
        actionData = dt;
        frameSet = fs;
    }

    public void release() {
        actionData = null;
        frameSet = null;
        overlaySet = null;
    }

    public void setFrameSet(FrameSet fs) {
        frameSet = fs;
    }

    public void setActionData(DataTable dt) {
        actionData = dt;
    }

    public void setOverlaySet(FrameSet fs) {
        overlaySet = fs;
    }

    /**
     * rowLevels is the anchor's distance from the frame's left edge, or from its right edge when
     * mirrored. Example: x 50, anchor 12, width 40 gives 38 facing right and 50 - 28 = 22 facing
     * left.
     */
    public int computeDrawX(int offsetX) {
        byte rowIdx = actionData.colA[actionIndex];
        byte frameIdx = actionData.rowTypes[rowIdx];
        return offsetX + x
                - (facing == 0 ? actionData.rowLevels[rowIdx] : frameSet.frames[frameIdx].width - actionData.rowLevels[rowIdx]);
    }

    /**
     * Puts the frame's bottom row at y - yOffset. Example: y 100, height 30, yOffset 0 gives top
     * 71, so rows 71 to 100.
     */
    public int computeDrawY(int offsetY) {
        byte rowIdx = actionData.colA[actionIndex];
        byte frameIdx = actionData.rowTypes[rowIdx];
        return offsetY + y - yOffset - frameSet.frames[frameIdx].height + 1;
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        byte rowIdx = actionData.colA[actionIndex];
        byte frameIdx = actionData.rowTypes[rowIdx];
        int drawX = computeDrawX(offsetX);
        int drawY = computeDrawY(offsetY);

        // Shadow ellipse under the actor
        if (kind != 3) {
            g.setColor(0);
            g.fillArc(offsetX + x - 10, offsetY + y - 3, 20, 6, 0, 360);
        }

        // facing * FLIP_HORIZONTAL gives either no transform or a horizontal flip.
        frameSet.frames[frameIdx].draw(g, drawX, drawY, facing * DirectGraphics.FLIP_HORIZONTAL);

        if (actionData.linked) {
            byte weaponIdx = actionData.rowWidths[rowIdx];
            // A negative overlay index means this row has no overlay. The return skips only the
            // overlay, since the body is already drawn.
            if (weaponIdx < 0) return;
            overlaySet.frames[weaponIdx].draw(g,
                    drawX + (facing == 0
                            ? actionData.rowFlags[rowIdx]
                            : frameSet.frames[frameIdx].width - overlaySet.frames[weaponIdx].width - actionData.rowFlags[rowIdx]),
                    drawY + actionData.rowAnchors[rowIdx],
                    facing * DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * An action of 0 ends the chain: action is set to 0 but actionIndex keeps the current record.
     * For other actions, 1 - (facing << 1) is +1 facing right and -1 facing left, so colD moves
     * forward, and a positive colG turns the actor around.
     */
    public void advanceFrame() {
        action = actionData.colB[actionIndex];
        if (action == 0) return;

        actionParam = actionData.colC[actionIndex];
        x += (1 - (facing << 1)) * actionData.colD[actionIndex];
        y += actionData.colE[actionIndex];
        yOffset += actionData.colF[actionIndex];
        if (actionData.colG[actionIndex] > 0) facing++;
        facing &= 1;
        setAction(action, actionParam);
    }

    /**
     * Checks whether the current attack hits the target and applies damage.
     * Returns -1 on a miss, 0 on a non-lethal hit, otherwise a packed value
     * from the target's health before the hit and kind, with bit 20 set.
     */
    public int tryAttack(Actor target) {
        // Targets in actions 11, 4 or 2 cannot be hit. A row with rowHeights 0 has no attack box.
        // Attacks in action 11 reach 10 units in depth, the others 5.
        if (target.action == 11) return -1;

        byte rowIdx = actionData.colA[actionIndex];
        byte frameIdx = actionData.rowTypes[rowIdx];
        int atkLeft, atkTop, atkW, atkH, atkDmg;

        if (target.action == 4 || target.action == 2) return -1;
        if (actionData.rowHeights[rowIdx] == 0) return -1;
        if (Math.abs(target.y - y) > (action == 11 ? 10 : 5)) return -1;

        // In a linked table the box is the overlay frame and rowHeights is the damage. Otherwise
        // rowWidths and rowHeights size the box and the damage comes from Game.randomRange(10,
        // 30).
        if (actionData.linked) {
            byte weaponIdx = actionData.rowWidths[rowIdx];
            atkLeft = computeDrawX(0)
                    + (facing == 0 ? actionData.rowFlags[rowIdx]
                            : frameSet.frames[frameIdx].width - overlaySet.frames[weaponIdx].width - actionData.rowFlags[rowIdx]);
            atkTop = computeDrawY(0) + actionData.rowAnchors[rowIdx];
            atkW = overlaySet.frames[weaponIdx].width;
            atkH = overlaySet.frames[weaponIdx].height;
            atkDmg = actionData.rowHeights[rowIdx];
        } else {
            atkLeft = computeDrawX(0)
                    + (facing == 0 ? actionData.rowFlags[rowIdx]
                            : frameSet.frames[frameIdx].width - actionData.rowWidths[rowIdx] - actionData.rowFlags[rowIdx]);
            atkTop = computeDrawY(0) + actionData.rowAnchors[rowIdx];
            atkW = actionData.rowWidths[rowIdx];
            atkH = actionData.rowHeights[rowIdx];
            atkDmg = Game.randomRange(10, 30);
        }

        byte targetFrame = target.actionData.rowTypes[target.actionData.colA[target.actionIndex]];
        // The target's body box is 20 wide, centred on x, and as tall as its current frame,
        // measured up from y without yOffset.
        int tLeft = target.x - 10;
        int tTop = target.y - target.frameSet.frames[targetFrame].height;
        int tW = 20;
        int tH = target.frameSet.frames[targetFrame].height;

        // The comparisons are strict, so boxes that only touch edges still count as a hit.
        if (atkLeft + atkW < tLeft || atkLeft > tLeft + tW) return -1;
        if (atkTop + atkH < tTop || atkTop > tTop + tH) return -1;

        // Landing a hit in action 11 costs the attacker 30 health.
        if (action == 11) {
            damage = 30;
            health -= 30;
        }

        target.damage = atkDmg;
        target.health -= atkDmg;
        // If both actors face the same way, the target turns around: 1 becomes 0, and 0 becomes
        // -1, then 1 through abs. Otherwise its facing stays the same.
        target.facing -= (facing == target.facing ? 1 : 0);
        target.facing = Math.abs(target.facing);

        // A blow under 20 on a grounded target gives action 3. Heavier blows, or any blow in the
        // air, give action 4 and lift the target by 15.
        if (target.health > 0) {
            if (atkDmg < 20) {
                if (target.yOffset == 0) {
                    target.setAction(3, 0);
                } else {
                    target.setAction(4, 0);
                    target.yOffset = 15;
                }
            } else {
                target.setAction(4, 0);
                target.yOffset = 15;
            }
            return 0;
        }

        target.setAction(4, 0);
        target.yOffset = 15;
        // The + binds before the & here, so the low field is the target's health before this hit,
        // masked to four bits. Bit 20 marks the kill, so the result is never 0, even for the
        // player (kind 0). Example: health 25 before, damage 30, kind 2 gives (25 & 15) + (2
        // << 16) + (1 << 20) = 0x120009.
        return (target.health + atkDmg & 0xF) + (target.kind << 16) + (1 << 20);
    }

    public void setAction(int act, int param) {
        // With health under 30, the pair (11, 0) becomes (1, 0) on the ground.
        if (act == 11 && param == 0 && health < 30) {
            yOffset = 0;
            setAction(1, 0);
            return;
        }
        if (kind == 0 && act == 11 && param == 6) {
            GameCanvas.vibrate(10, 100);
        }
        if (kind == 4 && param == 7 && (act == 10 || act == 11)) {
            GameCanvas.vibrate(10, 100);
        }
        action = act;
        actionParam = param;
        // valueAt maps the pair to the record the draw, hit and move methods read.
        actionIndex = actionData.valueAt(action, actionParam);
    }

    /**
     * The low four bits of key select a segment (1-based, 0 means none),
     * the remaining bits form the input mask matched against each record.
     */
    public boolean tryMove(int key) {
        // Example: key 0x32 gives segment index 1 and mask 3. A record matches when all of its
        // recordOffsets bits are in the mask.
        int aIdx = key & 15;
        if (aIdx == 0) return false;
        aIdx--;
        int bIdx = key >> 4;

        boolean found = false;
        int recIdx = actionData.segmentStarts[aIdx];
        int recCount = actionData.segmentLength(aIdx);

        // An empty segment matches nothing.
        if (recCount <= 0) return false;

        for (int r = 0; r < recCount; r++) {
            found = false;
            if ((actionData.recordOffsets[recIdx] & bIdx) != actionData.recordOffsets[recIdx]) {
                recIdx++;
                continue;
            }
            found = true;

            // A negative recA accepts any action, and a negative recB any param. The first
            // matching record in the segment wins. found is reset on each pass, so it is false
            // when no record matched.
            if (actionData.recA[recIdx] >= 0) {
                if (actionData.recA[recIdx] == action) {
                    if (actionData.recB[recIdx] >= 0 && actionData.recB[recIdx] != actionParam) {
                        found = false;
                    }
                } else {
                    found = false;
                }
            }

            if (found) break;
            recIdx++;
        }

        // Applies the matched record the same way advanceFrame applies a chained one.
        if (found) {
            action = actionData.recC[recIdx];
            actionParam = actionData.recD[recIdx];
            x += (1 - (facing << 1)) * actionData.recE[recIdx];
            y += actionData.recF[recIdx];
            yOffset += actionData.recG[recIdx];
            if (actionData.recH[recIdx] > 0) facing++;
            facing &= 1;
            setAction(action, actionParam);
        }

        return found;
    }
}
