package com.dorlatro.protocol.damm.tetraflex;

public class TetraFlexException extends Exception {
    private static final long serialVersionUID = -4417296251207356804L;

    public TetraFlexException(String message) {
        super(message);
    }

    public TetraFlexException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String toString() {
        String s = super.toString();
        Throwable cause = this.getCause();
        return (cause == null) ? s : s + " caused by:\n\t" + cause;
    }

}
