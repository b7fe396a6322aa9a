package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * An MPT1343 fleet of the VRP service.
 */
public class VrpFleet implements Serializable {
    private static final long serialVersionUID = 1L;

    private int np = 0;
    private int fin = 0;
    private int fgn = 0;
    private int unCnt = 0;
    private int gnCnt = 0;

    public VrpFleet() {
    }

    public int getNp() {
        return np;
    }

    public void setNp(int np) {
        this.np = np;
    }

    public int getFin() {
        return fin;
    }

    public void setFin(int fin) {
        this.fin = fin;
    }

    public int getFgn() {
        return fgn;
    }

    public void setFgn(int fgn) {
        this.fgn = fgn;
    }

    public int getUnCnt() {
        return unCnt;
    }

    public void setUnCnt(int unCnt) {
        this.unCnt = unCnt;
    }

    public int getGnCnt() {
        return gnCnt;
    }

    public void setGnCnt(int gnCnt) {
        this.gnCnt = gnCnt;
    }

    @Override
    public String toString() {
        return "VrpFleet [" + "np=" + np + ", " + "fin=" + fin + ", " + "fgn=" + fgn + ", " + "unCnt=" + unCnt + ", " + "gnCnt=" + gnCnt + "]";
    }
}
