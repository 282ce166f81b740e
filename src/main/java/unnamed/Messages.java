package unnamed;

/**
 * The program's texts, looked up by number. The texts themselves are not part of this program:
 * each lookup gives a neutral placeholder made of the number and its arguments.
 */
public final class Messages {
    private Messages() {
    }

    public static String get(int id, CharSequence... args) {
        StringBuilder sb = new StringBuilder(40);
        appendTo(sb, id, args);
        return sb.toString();
    }

    public static void appendTo(StringBuilder sb, int id, CharSequence[] args) {
        sb.append('[').append(id).append(']');
        if (args != null) {
            for (CharSequence arg : args) {
                sb.append(' ').append(arg);
            }
        }
    }
}
