/*
 * Holds a snapshot of a cleanup and rebuild run: two phase flags, total and success counts for
 * each phase, a rebuild failure count, a cancelled flag and the last error text. The control
 * MXBeans return it from getRebuildStatus, so the MXBean framework maps it to CompositeData
 * through its getters and rebuilds it through the annotated constructor. equals and hashCode both
 * cover all nine fields, so two snapshots compare equal only when every value matches.
 */
package com.dorlatro.api.rmm.jmx;

import java.beans.ConstructorProperties;

public class MedrepoRebuildStatus {
    private boolean cleanup;
    private boolean rebuild;
    private long cleanupTotalCnt;
    private long cleanupSuccessCnt;
    private long rebuildTotalCnt;
    private long rebuildSuccessCnt;
    private long rebuildFailCnt;
    private boolean cancelled;
    private String lastError;
    
    /**
     * The names must follow the parameter order and match the item names the getters yield, such
     * as cleanup from isCleanup; a mismatch breaks reconstruction of the status on the client
     * side.
     */
    @ConstructorProperties({
        "cleanup",
        "rebuild",
        "cleanupTotalCnt",
        "cleanupSuccessCnt",
        "rebuildTotalCnt",
        "rebuildSuccessCnt",
        "rebuildFailCnt",
        "cancelled",
        "lastError"
    })
    public MedrepoRebuildStatus(
        boolean cleanup, 
        boolean rebuild, 
        long cleanupTotalCnt, 
        long cleanupSuccessCnt, 
        long rebuildTotalCnt, 
        long rebuildSuccessCnt, 
        long rebuildFailCnt, 
        boolean cancelled, 
        String lastError) {
        super();
        this.cleanup = cleanup;
        this.rebuild = rebuild;
        this.cleanupTotalCnt = cleanupTotalCnt;
        this.cleanupSuccessCnt = cleanupSuccessCnt;
        this.rebuildTotalCnt = rebuildTotalCnt;
        this.rebuildSuccessCnt = rebuildSuccessCnt;
        this.rebuildFailCnt = rebuildFailCnt;
        this.cancelled = cancelled;
        this.lastError = lastError;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result = 31 * result + fieldHash, in the same field order that
        // equals checks; booleans contribute 1231 for true and 1237 for false, as Boolean.hashCode
        // does.
        final int prime = 31;
        int result = 1;
        result = prime * result + (cancelled ? 1231 : 1237);
        result = prime * result + (cleanup ? 1231 : 1237);
        // Longs are folded by xoring the high 32 bits into the low ones, as Long.hashCode does;
        // for 4294967297 (high half 1, low half 1) the xor leaves only the high bit set, which
        // casts to 0.
        result = prime * result + (int) (cleanupSuccessCnt ^ (cleanupSuccessCnt >>> 32));
        result = prime * result + (int) (cleanupTotalCnt ^ (cleanupTotalCnt >>> 32));
        // A null lastError contributes 0, consistent with equals treating two null errors as
        // equal.
        result = prime * result + ((lastError == null) ? 0 : lastError.hashCode());
        result = prime * result + (rebuild ? 1231 : 1237);
        result = prime * result + (int) (rebuildFailCnt ^ (rebuildFailCnt >>> 32));
        result = prime * result + (int) (rebuildSuccessCnt ^ (rebuildSuccessCnt >>> 32));
        result = prime * result + (int) (rebuildTotalCnt ^ (rebuildTotalCnt >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a MedrepoRebuildStatus,
        // even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        MedrepoRebuildStatus other = (MedrepoRebuildStatus) obj;
        if (cancelled != other.cancelled)
            return false;
        if (cleanup != other.cleanup)
            return false;
        if (cleanupSuccessCnt != other.cleanupSuccessCnt)
            return false;
        if (cleanupTotalCnt != other.cleanupTotalCnt)
            return false;
        // Null-safe comparison: null equals only null; otherwise String.equals decides.
        if (lastError == null) {
            if (other.lastError != null)
                return false;
        } else if (!lastError.equals(other.lastError))
            return false;
        if (rebuild != other.rebuild)
            return false;
        if (rebuildFailCnt != other.rebuildFailCnt)
            return false;
        if (rebuildSuccessCnt != other.rebuildSuccessCnt)
            return false;
        if (rebuildTotalCnt != other.rebuildTotalCnt)
            return false;
        return true;
    }

    /**
     * Setters let a status be changed after construction; because every field feeds hashCode, an
     * instance held in a hash-based collection must not be changed, or lookups will miss it.
     */
    public boolean isCleanup() {
        return cleanup;
    }

    public void setCleanup(boolean cleanup) {
        this.cleanup = cleanup;
    }

    public boolean isRebuild() {
        return rebuild;
    }

    public void setRebuild(boolean rebuild) {
        this.rebuild = rebuild;
    }

    public long getCleanupTotalCnt() {
        return cleanupTotalCnt;
    }

    public void setCleanupTotalCnt(long cleanupTotalCnt) {
        this.cleanupTotalCnt = cleanupTotalCnt;
    }

    public long getCleanupSuccessCnt() {
        return cleanupSuccessCnt;
    }

    public void setCleanupSuccessCnt(long cleanupSuccessCnt) {
        this.cleanupSuccessCnt = cleanupSuccessCnt;
    }

    public long getRebuildTotalCnt() {
        return rebuildTotalCnt;
    }

    public void setRebuildTotalCnt(long rebuildTotalCnt) {
        this.rebuildTotalCnt = rebuildTotalCnt;
    }

    public long getRebuildSuccessCnt() {
        return rebuildSuccessCnt;
    }

    public void setRebuildSuccessCnt(long rebuildSuccessCnt) {
        this.rebuildSuccessCnt = rebuildSuccessCnt;
    }

    public long getRebuildFailCnt() {
        return rebuildFailCnt;
    }

    public void setRebuildFailCnt(long rebuildFailCnt) {
        this.rebuildFailCnt = rebuildFailCnt;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }
}
