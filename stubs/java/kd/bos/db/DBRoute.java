// Stand-in of the host platform (kd.bos): a database route; every route leads to the one stand-in database.
package kd.bos.db;

public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getName() {
        return name;
    }
}
