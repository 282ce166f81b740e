package unnamed;

/**
 * A domain query of the domain page. modes are flags: 1 exact, 2 prefix, 4 suffix (leading '*'),
 * 6 contains, 8 TLD only. name is tested against the level-1 folders (the label before the TLD,
 * or a whole IP address), suffix against the TLD of the level-2 folders.
 */
final class DomainPattern {

    final int modes;
    /**
     * The label text, or null for a TLD-only pattern.
     */
    final String name;
    /**
     * The TLD without dot, or null.
     */
    final String suffix;

    DomainPattern(final int modes, final String name, final String suffix) {
        this.modes = modes;
        this.name = name;
        this.suffix = suffix;
    }

    /**
     * Returns the host text in lower case without the dots that may end a host name, or null if
     * it is empty or holds a character other than a letter, digit, '-', '_' or '.'.
     */
    static String normalize(final String text) {
        final String s = text.trim().toLowerCase().replaceAll("\\.+$", "");
        if (s.isEmpty()) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.') {
                return null;
            }
        }
        return s;
    }

    /**
     * Returns true for a dotted IPv4 address such as 192.168.0.1.
     */
    static boolean isIpAddress(final String text) {
        final String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int j = 0; j < part.length(); j++) {
                if (part.charAt(j) < '0' || part.charAt(j) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    boolean hasFlag(final int flag) {
        return (modes & flag) != 0;
    }

    /**
     * Tests a level-1 folder name against name, ignoring case; true if there is no name.
     */
    boolean matchesName(final String folder) {
        if (name == null) {
            return true;
        }
        final String s = folder.toLowerCase();
        if (hasFlag(2) && hasFlag(4)) {
            return s.contains(name);
        }
        if (hasFlag(2)) {
            return s.startsWith(name);
        }
        if (hasFlag(4)) {
            return s.endsWith(name);
        }
        return s.equals(name);
    }

    /**
     * Tests the TLD of a level-2 folder ("www.de", "de_8080_https") against suffix; true if
     * there is no suffix.
     */
    boolean matches(final String sub) {
        if (suffix == null) {
            return true;
        }
        final String tld = sub.substring(sub.lastIndexOf('.') + 1);
        final int mark = tld.indexOf('_');
        return suffix.equalsIgnoreCase(mark == -1 ? tld : tld.substring(0, mark));
    }

    /**
     * Returns the site for an archive search, in the form of a level-1 folder, or null.
     */
    CharSequence siteName() {
        return name;
    }

    /**
     * Returns the query text that gives this pattern again: "foo", "foo.com", "foo*.com",
     * "*foo", "*foo*", ".com".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(40);
        if (name != null) {
            if (hasFlag(4)) {
                sb.append('*');
            }
            sb.append(name);
            // a plain name already means prefix, so the '*' is needed only before a TLD or
            // after a leading '*'
            if (hasFlag(2) && (suffix != null || hasFlag(4))) {
                sb.append('*');
            }
        }
        if (suffix != null) {
            sb.append('.').append(suffix);
        }
        return sb.toString();
    }
}
