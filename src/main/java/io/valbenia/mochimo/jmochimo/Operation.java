package io.valbenia.mochimo.jmochimo;

/**
 * Operation codes of the datagram protocol.
 */
public enum Operation
{
    Hello(1),
    HelloAck(2),
    Found(4),
    SendBL(7);

    final int code;

    Operation(int code)
    {
        this.code = code;
    }

    /**
     * @return the operation of this code, null for an unknown code
     */
    static Operation of(int code)
    {
        for(Operation operation : values())
            if(operation.code == code)
                return operation;
        return null;
    }
}
