/*
 * Holds a range of client addresses as eight integers: the four octets of the lower address, then
 * the four of the upper one, parsed from dotted text.
 */
package unnamed;

/** An IPv4 range of clients that may connect, one bound per octet. */
public final class AllowedRange {
    int from0, from1, from2, from3;
    int to0, to1, to2, to3;

    AllowedRange(String from, String to) {
        int[] f = octets(from), t = octets(to);
        from0 = f[0]; from1 = f[1]; from2 = f[2]; from3 = f[3];
        to0 = t[0]; to1 = t[1]; to2 = t[2]; to3 = t[3];
    }

    private static int[] octets(String address) {
        String[] parts = address.trim().split("\\.");
        int[] result = new int[4];
        for (int i = 0; i < 4; ++i) {
            // With fewer than four dot-separated parts this throws ArrayIndexOutOfBoundsException,
            // and a non-numeric part throws NumberFormatException.
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }
}
