package unnamed;

/**
 * A mutable counter of one character in a CharIndex.
 */
final class CharCount {

    int count;
}
