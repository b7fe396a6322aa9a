package com.dorlatro.protocol.damm.tetraflex;

/**
 * The party that holds the PTT in a TetraFlex group call: its TSI, number
 * and description.
 */
public class TetraFlexTalkingParty {

    public TetraFlexTalkingParty(TetraFlexTsi tsi, TetraFlexNumber number, String description) {
        this.tsi = tsi;
        this.number = number;
        this.description = description;
    }

    public TetraFlexTsi getTsi() {
        return tsi;
    }

    public TetraFlexNumber getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return tsi + " " + number + " " + description;
    }

    private TetraFlexTsi tsi;
    private TetraFlexNumber number;
    private String description;
}
