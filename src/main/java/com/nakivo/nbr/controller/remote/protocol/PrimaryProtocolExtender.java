package com.nakivo.nbr.controller.remote.protocol;

public final class PrimaryProtocolExtender {
    private PrimaryProtocolExtender() {
    }

    // The commands a request carries in its command or action field, by code.
    public enum Command {
        START(1),
        STOP(2),
        GET_STATUS(3),
        CANCEL(4);

        private final int code;

        Command(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
