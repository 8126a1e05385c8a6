package ir.cyvidor.app.security;

public class SecurityProtocol {

    /* code by add_constant and xor_constant */
    private static final byte ADD_CONSTANT = 100;
    private static final byte XOR_CONSTANT = -101;

    public static byte[] codeByConstant(byte[] data) {
        byte[] returnData = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            returnData[i] = (byte) (data[i] ^ XOR_CONSTANT);

        return returnData;
    }

    /* decode_by_constant is same as code_by_constant because xor is its own inverse */
    public static byte[] decodeByConstant(byte[] data) {
        return codeByConstant(data);
    }

    /* code_by_random compute data = ((data xor target) + ADD_CONSTANT) and returns it */
    public static byte[] codeByRandom(byte[] data, byte target) {
        byte[] returnData = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            returnData[i] = (byte) ((data[i] ^ target) + ADD_CONSTANT);

        return returnData;
    }

    public static byte[] decodeByRandom(byte[] data, byte target) {
        byte[] returnData = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            returnData[i] = (byte) ((data[i] - ADD_CONSTANT) ^ target);

        return returnData;
    }
}
