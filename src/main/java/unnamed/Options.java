package unnamed;

/**
 * Parameter values of the directory page's sort and view selects, by index.
 */
final class Options {

    /**
     * sort: 0 rank, 1 size, 2 name, 3 path.
     */
    static final String[] sortKeys = {"rank", "size", "name", "path"};
    /**
     * view: 0 table, 1 list, 2 grid, 3 everything unpaged.
     */
    static final String[] viewKeys = {"table", "list", "grid", "all"};

    private Options() {
    }
}
