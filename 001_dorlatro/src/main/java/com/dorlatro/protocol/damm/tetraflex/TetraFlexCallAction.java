package com.dorlatro.protocol.damm.tetraflex;

/**
 * Action of a TetraFlex call change message.
 */
public enum TetraFlexCallAction {
    KEEP_ALIVE_ONLY(0),
    NEW_CALL_SETUP(1),
    CALL_THROUGH_CONNECT(2),
    CHANGE_OF_A_OR_B_USER(3);

    private int code;

    private TetraFlexCallAction(int code) {
        this.code = code;
    }

    /**
     * @param code Action code of the message
     * @return the action
     * @throws IllegalArgumentException Unknown action code
     */
    public static TetraFlexCallAction valueOf(int code) {
        for (TetraFlexCallAction a : values()) {
            if (a.code == code) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown TetraFlex call action: " + code);
    }
}
